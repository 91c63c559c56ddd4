// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.dist.impl.avinternal.messenger;

import com.ixdaro.activepivot.dist.common.impl.internal.messenger.IClusterView;
import com.ixdaro.activepivot.dist.common.impl.internal.messenger.MemberAddress;
import com.ixdaro.activepivot.dist.impl.avinternal.messenger.message.ABroadcastMessage;
import com.ixdaro.activepivot.dist.impl.avinternal.messenger.message.IBroadcastResult;
import com.ixdaro.activepivot.dist.impl.avinternal.messenger.message.IMessageAnswer;
import com.ixdaro.tech.core.api.agent.IAgent;

import java.time.Duration;
import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Sends messages to the other members of a cluster and collects their answers. */
public interface IDistributedMessenger {

	/**
	 * Sends a message to every member and waits for their answers.
	 *
	 * @param message the message
	 * @param timeout the longest time to wait
	 * @return the answers of the members
	 */
	<A extends IMessageAnswer> Collection<IBroadcastResult<A>> broadcast(
			ABroadcastMessage<A> message, Duration timeout);

	/**
	 * Sends a message and returns at once.
	 *
	 * @param message the message
	 * @param recipients the members to send it to, null for every member
	 * @param timeout the longest time to wait for the answers
	 * @return a future completed with the answers of the members
	 */
	<A extends IMessageAnswer> CompletableFuture<Collection<IBroadcastResult<A>>> sendMessageAsynchronously(
			ABroadcastMessage<A> message, Collection<MemberAddress> recipients, Duration timeout);

	/** @return the default timeout of a message, in milliseconds */
	long getDefaultTimeout();

	/** @return the current view of the cluster, or null when there is none yet */
	IClusterView getView();

	/**
	 * Waits until the view with the given id is installed.
	 *
	 * @param viewId the id of the view
	 * @param timeout the longest time to wait
	 * @param unit the unit of the timeout
	 */
	void awaitViewNotification(long viewId, long timeout, TimeUnit unit)
			throws InterruptedException, TimeoutException;

	/**
	 * Waits until a view with an id other than the given one is installed.
	 *
	 * @param viewId the id of the current view
	 * @param timeout the longest time to wait
	 * @param unit the unit of the timeout
	 */
	void awaitNewView(long viewId, long timeout, TimeUnit unit)
			throws InterruptedException, TimeoutException;

	/** @return the state of this messenger */
	IAgent.State getStatus();

	/** @return the address of this member, as text */
	String getAddressAsString();

	/** Stops this messenger. */
	void stop();
}
