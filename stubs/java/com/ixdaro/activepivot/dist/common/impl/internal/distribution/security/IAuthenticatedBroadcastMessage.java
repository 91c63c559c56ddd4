// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.dist.common.impl.internal.distribution.security;

import com.ixdaro.activepivot.dist.impl.avinternal.messenger.message.IMessageAnswer;

/**
 * A broadcast message executed on the members as the user who sent it.
 *
 * @param <A> the type of the answers
 */
public interface IAuthenticatedBroadcastMessage<A extends IMessageAnswer> {

	/** @return the name of the user who sent the message */
	String getUserName();
}
