// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.dist.common.impl.internal.messenger.handler;

import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.dist.impl.avinternal.messenger.message.ABroadcastMessage;
import com.ixdaro.activepivot.dist.impl.avinternal.messenger.message.BroadcastEnvelope;
import com.ixdaro.activepivot.dist.impl.avinternal.messenger.message.IMessageAnswer;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

import java.util.concurrent.CompletionStage;

/**
 * Handles the broadcast messages of one type received by a member.
 *
 * @param <M> the type of the messages
 * @param <A> the type of the answers
 */
public interface IMessageHandler<M extends ABroadcastMessage<A>, A extends IMessageAnswer> {

	/**
	 * Handles a received message.
	 *
	 * @param message the message and its sender
	 * @param pivot the local pivot the message is for
	 * @return the answer
	 */
	CompletionStage<A> handleMessage(BroadcastEnvelope<M> message, IMultiVersionActivePivot pivot)
			throws IxdaRoException;
}
