package com.ixdaro.activepivot.dist.impl.avinternal.communication;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.dist.common.impl.avinternal.communication.Answer;
import com.ixdaro.activepivot.dist.common.impl.avinternal.communication.CubeIdentifier;
import com.ixdaro.activepivot.dist.common.impl.avinternal.communication.Request;
import com.ixdaro.activepivot.dist.common.impl.internal.communication.GenericBroadcastMessage;
import com.ixdaro.activepivot.dist.datanode.impl.api.cube.IMultiVersionDataActivePivot;
import com.ixdaro.tech.core.api.util.Pair;

import java.util.List;
import java.util.function.BiFunction;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/** A utility class to ease the process of handling and sending {@link Request}s to the cluster. */
public final class CommunicationRegistration {

  private CommunicationRegistration() {
    // Utility class.
  }

  /**
   * Start registering a new {@link Request} handler. See {@link NeedMessageHandler} to continue.
   *
   * @param messageClass the class of the message to register
   * @param <M> the message type
   * @return a message registration to continue the process
   */
  public static <M extends Request> NeedMessageHandler<M> startRegistering(
      final Class<M> messageClass) {
    return new NeedMessageHandler<>(messageClass);
  }

  /**
   * First part of the registration process. This instance represents a message that needs its
   * handler, see {@link #onMessageReceived(BiFunction)}.
   */
  @RequiredArgsConstructor(access = AccessLevel.PRIVATE)
  public static class NeedMessageHandler<RequestT extends Request> {

    /**
     * The request class doubles as the key under which the handler is registered.
     */
    private final Class<RequestT> messageKey;

    /**
     * Sets the handler called with the {@link Request} data when a message of the right type is
     * received on the targeted {@link IMultiVersionActivePivot} of the {@link MessageSender}.
     *
     * @param onMessageReceived the handler of incoming messages of the registered type
     * @param <AnswerT> the type of the answer
     * @return the current state of this message registration
     * @see NeedAnswerProcess#processOutput(BiFunction)
     */
    public <AnswerT extends Answer> NeedAnswerProcess<RequestT, AnswerT> onMessageReceived(
        final BiFunction<RequestT, CubeIdentifier, AnswerT> onMessageReceived) {
      // Nothing is registered yet; each step returns a new object carrying the values gathered so
      // far.
      return new NeedAnswerProcess<>(messageKey, onMessageReceived);
    }
  }

  /**
   * Second part of the registration process. This instance represents a message that needs its
   * answer processor, see {@link #processOutput(BiFunction)}.
   */
  @RequiredArgsConstructor(access = AccessLevel.PRIVATE)
  public static class NeedAnswerProcess<RequestT extends Request, AnswerT extends Answer> {

    private final Class<RequestT> messageKey;
    private final BiFunction<RequestT, CubeIdentifier, AnswerT> onMessageReceived;

    /**
     * Sets the handler called with the list of answers when the handling of the message has ended,
     * it is called on the querynode. See {@link MessageSender}. The registration is not done until
     * {@link UnregisteredCommunicationRegistration#register(IActivePivotManager)} is called.
     *
     * @param onAnswersReceived the handler of answers of the registered message
     * @param <ProcessedOutputT> the type of the processed output
     * @return an unregistered communication registration, ready to be registered for sending
     */
    public <ProcessedOutputT extends ProcessedOutput>
        UnregisteredCommunicationRegistration<RequestT, AnswerT, ProcessedOutputT> processOutput(
            BiFunction<RequestT, List<Pair<CubeIdentifier, AnswerT>>, ProcessedOutputT>
                onAnswersReceived) {
      // Still unregistered: the handler takes effect only once register or registerOrReplace is
      // called.
      return new UnregisteredCommunicationRegistration<>(
          messageKey, onMessageReceived, onAnswersReceived);
    }
  }

  /**
   * Third part of the registration process. This is an unregistered communication, see {@link
   * #register(IActivePivotManager)}.
   */
  @RequiredArgsConstructor(access = AccessLevel.PRIVATE)
  public static class UnregisteredCommunicationRegistration<
      RequestT extends Request, AnswerT extends Answer, ProcessedOutputT extends ProcessedOutput> {

    private final Class<RequestT> messageKey;
    private final BiFunction<RequestT, CubeIdentifier, AnswerT> onMessageReceived;
    private final BiFunction<RequestT, List<Pair<CubeIdentifier, AnswerT>>, ProcessedOutputT>
        onAnswersReceived;

    /**
     * Finalizes the registration of the {@link Request}.
     *
     * @param manager the {@link IActivePivotManager} on the local node, used to retrieve the cube.
     * @return the message sender used to send the registered message
     */
    public MessageSender<RequestT, ProcessedOutputT> register(final IActivePivotManager manager) {
      // Does not replace a handler already registered for the same message key.
      return doRegister(manager, false);
    }

    /**
     * Same as {@link #register(IActivePivotManager)} but allows replacing the handler if a handler
     * for the same message key was already registered.
     *
     * @param manager the {@link IActivePivotManager} on the local node, used to retrieve the cube.
     * @return the message sender used to send the registered message
     */
    public MessageSender<RequestT, ProcessedOutputT> registerOrReplace(
        final IActivePivotManager manager) {
      return doRegister(manager, true);
    }

    private MessageSender<RequestT, ProcessedOutputT> doRegister(
        final IActivePivotManager manager, final boolean canReplace) {
      // Unchecked widening from AnswerT to Answer so the callback matches MessageSender. It relies
      // on every answer received for this key being an AnswerT produced by onMessageReceived.
      @SuppressWarnings({"unchecked", "rawtypes"})
      final BiFunction<RequestT, List<Pair<CubeIdentifier, Answer>>, ProcessedOutputT> castCallback =
          (BiFunction<RequestT, List<Pair<CubeIdentifier, Answer>>, ProcessedOutputT>)
              (BiFunction) this.onAnswersReceived;
      // The handler is registered inside create, and stays registered only as long as the returned
      // sender is reachable.
      return MessageSender.create(
          messageKey,
          (message, pivot) -> {
            // Only data cubes have an identifier in the cluster; for any other pivot it stays
            // null.
            final String idInCluster =
                pivot instanceof final IMultiVersionDataActivePivot dataPivot
                    ? dataPivot.getUniqueIdentifierInCluster()
                    : null;
            // Identifies the answering cube by its id, its cluster identifier and the address the
            // envelope carries.
            final CubeIdentifier cubeId =
                new CubeIdentifier(
                    pivot.getId(), idInCluster, message.getAddress().address());
            // Assumes the envelope holds a GenericBroadcastMessage, as built by
            // MessageSender.sendMessage, whose request is of this registration's request type.
            return this.onMessageReceived.apply(
                ((GenericBroadcastMessage) message.getMessage()).getRequest(), cubeId);
          },
          castCallback,
          manager,
          canReplace);
    }
  }
}
