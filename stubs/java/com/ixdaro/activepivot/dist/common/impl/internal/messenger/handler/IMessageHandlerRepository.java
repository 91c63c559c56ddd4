// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.dist.common.impl.internal.messenger.handler;

import com.ixdaro.activepivot.dist.impl.avinternal.messenger.message.ABroadcastMessage;
import com.ixdaro.activepivot.dist.impl.avinternal.messenger.message.IMessageAnswer;

/** The handlers of a messenger, one per message class. */
public interface IMessageHandlerRepository {

	/**
	 * Sets the handler of a message class, replacing the previous one.
	 *
	 * @param messageClass the class of the messages
	 * @param handler their handler
	 */
	<M extends ABroadcastMessage<A>, A extends IMessageAnswer> void setMessageHandler(
			Class<M> messageClass, IMessageHandler<M, A> handler);
}
