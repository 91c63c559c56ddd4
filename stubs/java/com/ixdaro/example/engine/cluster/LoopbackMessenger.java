// Example host's cube engine (stand-in for the host server's distribution): the messenger of a cluster member.
package com.ixdaro.example.engine.cluster;

import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.internal.security.IContextValueManager;
import com.ixdaro.activepivot.dist.common.impl.internal.distribution.security.IAuthenticatedBroadcastMessage;
import com.ixdaro.activepivot.dist.common.impl.internal.messenger.IClusterView;
import com.ixdaro.activepivot.dist.common.impl.internal.messenger.IInternalDistributedMessenger;
import com.ixdaro.activepivot.dist.common.impl.internal.messenger.MemberAddress;
import com.ixdaro.activepivot.dist.common.impl.internal.messenger.handler.IMessageHandler;
import com.ixdaro.activepivot.dist.common.impl.internal.messenger.handler.IMessageHandlerRegistrar;
import com.ixdaro.activepivot.dist.common.impl.internal.messenger.handler.IMessageHandlerRepository;
import com.ixdaro.activepivot.dist.impl.avinternal.messenger.message.ABroadcastMessage;
import com.ixdaro.activepivot.dist.impl.avinternal.messenger.message.BroadcastEnvelope;
import com.ixdaro.activepivot.dist.impl.avinternal.messenger.message.IBroadcastResult;
import com.ixdaro.activepivot.dist.impl.avinternal.messenger.message.IMessageAnswer;
import com.ixdaro.tech.core.api.agent.IAgent;
import com.ixdaro.tech.core.api.registry.Registry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * A member's messenger: a message goes to the other members of the current view (or the given ones), each
 * receiving a copy made through Java serialization, as over the wire, and handling it with its handler of the
 * message's class, as the sending user for an authenticated message; the answers come back copied the same way.
 * When it starts, the registry's {@link IMessageHandlerRegistrar}s register their handlers on it.
 */
public final class LoopbackMessenger implements IInternalDistributedMessenger, IMessageHandlerRepository {

	/** The default timeout of a message, in milliseconds. */
	public static final long DEFAULT_TIMEOUT = 10_000L;

	private final LoopbackCluster cluster;
	private final MemberAddress address;
	private final IContextValueManager contextValueManager;
	private final Map<Class<?>, IMessageHandler<?, ?>> handlers = new ConcurrentHashMap<>();
	private volatile IMultiVersionActivePivot pivot;
	private volatile IAgent.State status = IAgent.State.STOPPED;

	LoopbackMessenger(final LoopbackCluster cluster, final MemberAddress address, final IContextValueManager contextValueManager) {
		this.cluster = cluster;
		this.address = address;
		this.contextValueManager = contextValueManager;
	}

	/** Registers the handlers of the registry's registrars for the cube, then joins the cluster. */
	void start(final IMultiVersionActivePivot cube) {
		if (status == IAgent.State.STARTED) {
			return;
		}
		this.pivot = cube;
		for (final IMessageHandlerRegistrar registrar : Registry.getPlugin(IMessageHandlerRegistrar.class).values()) {
			registrar.registerHandlers(this, cube);
		}
		status = IAgent.State.STARTED;
		cluster.join(this);
	}

	@Override
	public void stop() {
		if (status == IAgent.State.STARTED) {
			status = IAgent.State.STOPPED;
			cluster.leave(this);
		}
	}

	MemberAddress getAddress() {
		return address;
	}

	@Override
	public <A extends IMessageAnswer> Collection<IBroadcastResult<A>> broadcast(
			final ABroadcastMessage<A> message, final Duration timeout) {
		return sendMessageAsynchronously(message, null, timeout).join();
	}

	@Override
	public <A extends IMessageAnswer> CompletableFuture<Collection<IBroadcastResult<A>>> sendMessageAsynchronously(
			final ABroadcastMessage<A> message, final Collection<MemberAddress> recipients, final Duration timeout) {
		if (status != IAgent.State.STARTED) {
			return CompletableFuture.failedFuture(new IllegalStateException(address + " is not started"));
		}
		final byte[] sent = serialize(message);
		final List<CompletableFuture<IBroadcastResult<A>>> answers = cluster.members().stream()
				.filter(member -> member != this && (recipients == null || recipients.contains(member.address)))
				.map(member -> CompletableFuture
						.supplyAsync(() -> member.<A>receive(sent, address))
						.thenCompose(answer -> answer)
						.thenApply(answer -> (IBroadcastResult<A>) new Result<>(copy(answer), member.address)))
				.toList();
		return CompletableFuture.allOf(answers.toArray(CompletableFuture[]::new))
				.thenApply(done -> answers.stream().map(CompletableFuture::join).toList())
				.<Collection<IBroadcastResult<A>>>thenApply(results -> results)
				.orTimeout(timeout.toMillis(), TimeUnit.MILLISECONDS);
	}

	/** Handles a received message with this member's handler of its class. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private <A extends IMessageAnswer> CompletionStage<A> receive(final byte[] sent, final MemberAddress sender) {
		final ABroadcastMessage<A> message = ((ABroadcastMessage<A>) deserialize(sent)).copyForRemoteExecution();
		final IMessageHandler handler = handlers.get(message.getClass());
		if (handler == null) {
			return CompletableFuture.failedFuture(
					new IllegalStateException("No handler of " + message.getClass().getName() + " on " + address));
		}
		if (message instanceof IAuthenticatedBroadcastMessage<?> authenticated) {
			SecurityContextHolder.getContext().setAuthentication(
					UsernamePasswordAuthenticationToken.authenticated(authenticated.getUserName(), null, List.of()));
		}
		try {
			return handler.handleMessage(new BroadcastEnvelope<>(message, sender), pivot);
		} catch (final Exception e) {
			return CompletableFuture.failedFuture(e);
		} finally {
			SecurityContextHolder.clearContext();
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> T copy(final T value) {
		return value == null ? null : (T) deserialize(serialize(value));
	}

	private static byte[] serialize(final Object value) {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(value);
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		}
		return bytes.toByteArray();
	}

	private static Object deserialize(final byte[] bytes) {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			return in.readObject();
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		} catch (final ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public long getDefaultTimeout() {
		return DEFAULT_TIMEOUT;
	}

	/** The cluster's current view while started, else none. */
	@Override
	public IClusterView getView() {
		return status == IAgent.State.STARTED ? cluster.view() : null;
	}

	@Override
	public void awaitViewNotification(final long viewId, final long timeout, final TimeUnit unit)
			throws InterruptedException, TimeoutException {
		cluster.await(() -> getView() != null && getView().getViewId() >= viewId, timeout, unit);
	}

	@Override
	public void awaitNewView(final long viewId, final long timeout, final TimeUnit unit)
			throws InterruptedException, TimeoutException {
		cluster.await(() -> getView() != null && getView().getViewId() != viewId, timeout, unit);
	}

	@Override
	public IAgent.State getStatus() {
		return status;
	}

	@Override
	public String getAddressAsString() {
		return address.address();
	}

	@Override
	public IMessageHandlerRepository getMessageHandlerRepository() {
		return this;
	}

	@Override
	public <M extends ABroadcastMessage<A>, A extends IMessageAnswer> void setMessageHandler(
			final Class<M> messageClass, final IMessageHandler<M, A> handler) {
		handlers.put(messageClass, handler);
	}

	@Override
	public IContextValueManager getContextValueManager() {
		return contextValueManager;
	}

	@Override
	public String toString() {
		return "LoopbackMessenger[" + address + ", " + status + "]";
	}

	private record Result<A extends IMessageAnswer>(A answer, MemberAddress remoteAddress) implements IBroadcastResult<A> {

		@Override
		public A getAnswer() {
			return answer;
		}

		@Override
		public MemberAddress getRemoteAddress() {
			return remoteAddress;
		}
	}
}
