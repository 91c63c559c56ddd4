package com.ixdaro.activepivot.dist.impl.avinternal.communication;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.dist.common.impl.avinternal.communication.Answer;
import com.ixdaro.activepivot.dist.common.impl.avinternal.communication.CubeIdentifier;
import com.ixdaro.activepivot.dist.common.impl.avinternal.communication.Request;
import com.ixdaro.activepivot.dist.common.impl.internal.communication.GenericAnswer;
import com.ixdaro.activepivot.dist.common.impl.internal.communication.GenericBroadcastMessage;
import com.ixdaro.activepivot.dist.common.impl.internal.communication.GenericMessageHandler;
import com.ixdaro.activepivot.dist.datanode.impl.internal.cube.IInternalMultiVersionDataActivePivot;
import com.ixdaro.activepivot.dist.impl.avinternal.messenger.IDistributedMessenger;
import com.ixdaro.activepivot.dist.impl.avinternal.messenger.message.BroadcastEnvelope;
import com.ixdaro.activepivot.dist.querynode.internal.cube.IInternalMultiVersionDistributedActivePivot;
import com.ixdaro.tech.core.api.exceptions.service.NotFoundException;
import com.ixdaro.tech.core.api.util.Pair;

import java.lang.ref.Cleaner;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility to send a message, in case the {@link IDistributedMessenger} interface is not enough.
 *
 * @param <RequestT> the type of the request send with the message and received on the dataNodes
 * @param <ProcessedOutputT> the type of the output post processed on the queryNode
 */
public final class MessageSender<RequestT extends Request, ProcessedOutputT extends ProcessedOutput> {

  private static final Logger LOGGER = LoggerFactory.getLogger(MessageSender.class);

  /** Java 9+ cleaning mechanism. */
  private static final Cleaner CLEANER = Cleaner.create();

  /** Token of the sender whose handler is currently registered for each key. */
  private static final Map<Class<? extends Request>, Object> OWNERS = new HashMap<>();

  private final Class<RequestT> messageKey;
  private final BiFunction<RequestT, List<Pair<CubeIdentifier, Answer>>, ProcessedOutputT> onAnswersReceived;
  private final IActivePivotManager manager;
  /**
   * Ties deregistration of the handler to this sender: once the sender becomes unreachable, the
   * cleaner runs cleanUp for its key if this sender still owns the registration.
   */
  private Cleaner.Cleanable cleanable;

  private MessageSender(
      final Class<RequestT> messageKey,
      final BiFunction<RequestT, List<Pair<CubeIdentifier, Answer>>, ProcessedOutputT> onAnswersReceived,
      final IActivePivotManager manager) {
    this.messageKey = messageKey;
    this.onAnswersReceived = onAnswersReceived;
    this.manager = manager;
  }

  static <RequestT extends Request, ProcessedOutputT extends ProcessedOutput>
      MessageSender<RequestT, ProcessedOutputT> create(
          final Class<RequestT> messageKey,
          final BiFunction<
                  BroadcastEnvelope<GenericBroadcastMessage>, IMultiVersionActivePivot, Answer>
              handler,
          final BiFunction<RequestT, List<Pair<CubeIdentifier, Answer>>, ProcessedOutputT> onAnswersReceived,
          final IActivePivotManager manager,
          final boolean canReplace) {
    // The handler is registered before the sender exists, so a failing registration leaves no
    // sender and no cleaner action behind.
    final Object owner = new Object();
    synchronized (OWNERS) {
      if (canReplace) {
        GenericMessageHandler.registerOrReplace(messageKey, handler);
      } else {
        GenericMessageHandler.register(messageKey, handler);
      }
      OWNERS.put(messageKey, owner);
    }
    MessageSender<RequestT, ProcessedOutputT> sender =
        new MessageSender<>(messageKey, onAnswersReceived, manager);
    // Do NOT use sender in the cleanup function, else the sender will never be collected.
    sender.cleanable = CLEANER.register(sender, () -> cleanUpIfOwner(messageKey, owner));
    return sender;
  }

  private static void cleanUpIfOwner(final Class<? extends Request> messageKey, final Object owner) {
    synchronized (OWNERS) {
      if (OWNERS.remove(messageKey, owner)) {
        cleanUp(messageKey);
      }
    }
  }

  /**
   * Static and given only the key, so the cleaning action holds no reference to the sender and
   * cannot keep it alive.
   */
  private static void cleanUp(final Class<? extends Request> messageKey) {
    try {
      GenericMessageHandler.deregister(messageKey);
    } catch (Exception e) {
      // Failures are only logged at debug level, because this runs on the cleaner's thread with no
      // caller to report to.
      LOGGER.atDebug().setCause(e).log(() -> "Failed to deregister message handler for " + messageKey.getName());
    }
  }

  /**
   * Asynchronously sends a message and post processes the output when all the presence of dataNodes
   * have answered.
   *
   * @param request the message sent to the dataNodes
   * @param cubeName the name of the target cube
   * @return the post processed outputs of all the dataNodes
   */
  public CompletableFuture<ProcessedOutputT> sendMessage(
      final RequestT request, final String cubeName) {
    // The cube is looked up on every send, so a cube removed after registration is reported here
    // as not found.
    final IMultiVersionActivePivot pivot = manager.getActivePivot(cubeName);
    if (pivot == null) {
      throw new NotFoundException(cubeName + " not found.");
    }
    final IDistributedMessenger messenger = getMessenger(pivot);
    final GenericBroadcastMessage message =
        new GenericBroadcastMessage(messageKey, request);
    // Every send uses the messenger's default timeout, read in milliseconds.
    final Duration timeout = Duration.ofMillis(messenger.getDefaultTimeout());
    return messenger
        .sendMessageAsynchronously(message, null, timeout)
        .thenApply(
            (results) -> {
              final List<Pair<CubeIdentifier, Answer>> pairs =
                  results.stream()
                      .map(
                          (result) -> {
                            // Assumes every remote answer is a GenericAnswer, the wrapper produced
                            // for GenericBroadcastMessage handlers.
                            final GenericAnswer answer = (GenericAnswer) result.getAnswer();
                            // Unlike on the receiving side, the cluster identifier is left null
                            // here; the address comes from the remote end of the answer.
                            return new Pair<>(
                                new CubeIdentifier(
                                    answer.getCubeName(), null, result.getRemoteAddress().toString()),
                                answer.getAnswer());
                          })
                      .toList();
              // Runs once all answers are collected, receiving the original request and the
              // answers in the order the messenger returned them.
              return onAnswersReceived.apply(request, pairs);
            });
  }

  /**
   * A query cube owns its messenger, while a data cube reaches it through its data node; any other
   * pivot cannot send.
   */
  private static IDistributedMessenger getMessenger(IMultiVersionActivePivot pivot) {
    if (pivot instanceof IInternalMultiVersionDistributedActivePivot queryPivot) {
      return queryPivot.getMessenger();
    } else if (pivot instanceof IInternalMultiVersionDataActivePivot dataPivot) {
      return dataPivot.getDataNodeManager().getDataNode().getMessenger();
    } else {
      throw new UnsupportedOperationException(
          pivot.getId() + " is not a distributed active pivot.");
    }
  }
}
