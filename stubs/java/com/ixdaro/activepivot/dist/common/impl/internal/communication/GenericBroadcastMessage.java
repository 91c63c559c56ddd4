// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.dist.common.impl.internal.communication;

import com.ixdaro.activepivot.dist.common.impl.avinternal.communication.Request;
import com.ixdaro.activepivot.dist.impl.avinternal.messenger.message.ABroadcastMessage;

import java.io.Serial;
import java.util.Objects;

/**
 * A broadcast message carrying a {@link Request}; the members handle it with the handler registered
 * in {@link GenericMessageHandler} under its message key.
 */
public final class GenericBroadcastMessage extends ABroadcastMessage<GenericAnswer> {

	@Serial
	private static final long serialVersionUID = 1L;

	private final Class<? extends Request> messageKey;
	private final Request request;

	public GenericBroadcastMessage(final Class<? extends Request> messageKey, final Request request) {
		this.messageKey = messageKey;
		this.request = request;
	}

	/** @return the key the handler of this message is registered under */
	public Class<? extends Request> getMessageKey() {
		return this.messageKey;
	}

	/** @return the request, as the type the caller expects */
	@SuppressWarnings("unchecked")
	public <R extends Request> R getRequest() {
		return (R) this.request;
	}

	@Override
	public GenericBroadcastMessage copyForRemoteExecution() {
		return (GenericBroadcastMessage) clone();
	}

	@Override
	public Class<GenericAnswer> getMessageAnswerClass() {
		return GenericAnswer.class;
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof GenericBroadcastMessage other
				&& Objects.equals(this.messageKey, other.messageKey)
				&& Objects.equals(this.request, other.request);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.messageKey, this.request);
	}

	@Override
	public String toString() {
		return "GenericBroadcastMessage[messageKey=" + this.messageKey.getName() + ", request=" + this.request + "]";
	}
}
