// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.dist.common.impl.internal.communication;

import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.dist.common.impl.avinternal.communication.Answer;
import com.ixdaro.activepivot.dist.common.impl.avinternal.communication.Request;
import com.ixdaro.activepivot.dist.common.impl.internal.messenger.handler.IMessageHandler;
import com.ixdaro.activepivot.dist.impl.avinternal.messenger.message.BroadcastEnvelope;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

/**
 * Handles the {@link GenericBroadcastMessage}s: the handler registered under the message's key
 * computes the {@link Answer}, wrapped with the local cube's name in a {@link GenericAnswer}.
 */
public final class GenericMessageHandler implements IMessageHandler<GenericBroadcastMessage, GenericAnswer> {

	private static final GenericMessageHandler INSTANCE = new GenericMessageHandler();

	private static final Map<
					Class<? extends Request>,
					BiFunction<BroadcastEnvelope<GenericBroadcastMessage>, IMultiVersionActivePivot, Answer>>
			HANDLERS = new ConcurrentHashMap<>();

	private GenericMessageHandler() {}

	/** @return the handler */
	public static GenericMessageHandler getInstance() {
		return INSTANCE;
	}

	/**
	 * Registers the handler of a request class.
	 *
	 * @throws IllegalStateException if a handler is already registered for that class
	 */
	public static void register(
			final Class<? extends Request> messageKey,
			final BiFunction<BroadcastEnvelope<GenericBroadcastMessage>, IMultiVersionActivePivot, Answer> handler) {
		if (HANDLERS.putIfAbsent(messageKey, handler) != null) {
			throw new IllegalStateException("A handler is already registered for " + messageKey.getName());
		}
	}

	/** Registers the handler of a request class, replacing the previous one if any. */
	public static void registerOrReplace(
			final Class<? extends Request> messageKey,
			final BiFunction<BroadcastEnvelope<GenericBroadcastMessage>, IMultiVersionActivePivot, Answer> handler) {
		HANDLERS.put(messageKey, handler);
	}

	/** Removes the handler of a request class. */
	public static void deregister(final Class<? extends Request> messageKey) {
		HANDLERS.remove(messageKey);
	}

	@Override
	public CompletionStage<GenericAnswer> handleMessage(
			final BroadcastEnvelope<GenericBroadcastMessage> message, final IMultiVersionActivePivot pivot)
			throws IxdaRoException {
		final Class<? extends Request> key = message.getMessage().getMessageKey();
		final BiFunction<BroadcastEnvelope<GenericBroadcastMessage>, IMultiVersionActivePivot, Answer> handler =
				HANDLERS.get(key);
		if (handler == null) {
			throw new IxdaRoException("No handler registered for " + key.getName());
		}
		try {
			return CompletableFuture.completedFuture(new GenericAnswer(pivot.getId(), handler.apply(message, pivot)));
		} catch (final RuntimeException e) {
			return CompletableFuture.failedFuture(e);
		}
	}
}
