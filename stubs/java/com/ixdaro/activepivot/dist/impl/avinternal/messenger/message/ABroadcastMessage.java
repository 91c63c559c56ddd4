// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.dist.impl.avinternal.messenger.message;

import java.io.Serial;
import java.io.Serializable;

/**
 * A message broadcast to the members of the cluster, each answering an {@code A}.
 *
 * @param <A> the type of the answers
 */
public abstract class ABroadcastMessage<A extends IMessageAnswer> implements Serializable, Cloneable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** @return the copy of this message that a member executes */
	public abstract ABroadcastMessage<A> copyForRemoteExecution();

	/** @return the class of the answers to this message */
	public abstract Class<A> getMessageAnswerClass();

	/** @return a shallow copy of this message */
	@Override
	@SuppressWarnings("unchecked")
	public ABroadcastMessage<A> clone() {
		try {
			return (ABroadcastMessage<A>) super.clone();
		} catch (final CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
