// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.dist.impl.avinternal.messenger.message;

import com.ixdaro.activepivot.dist.common.impl.internal.messenger.MemberAddress;

/**
 * The answer of one member to a broadcast message.
 *
 * @param <A> the type of the answer
 */
public interface IBroadcastResult<A extends IMessageAnswer> {

	/** @return the answer, or null when the member gave none */
	A getAnswer();

	/** @return the address of the member that answered */
	MemberAddress getRemoteAddress();
}
