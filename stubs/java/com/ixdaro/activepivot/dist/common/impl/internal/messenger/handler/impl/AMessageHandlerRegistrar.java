// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.dist.common.impl.internal.messenger.handler.impl;

import com.ixdaro.activepivot.dist.common.impl.internal.communication.GenericMessageHandler;
import com.ixdaro.activepivot.dist.common.impl.internal.messenger.handler.IMessageHandlerRegistrar;
import com.ixdaro.tech.core.api.registry.impl.PluginValue;

/** Base of the message handler registrars. */
public abstract class AMessageHandlerRegistrar extends PluginValue implements IMessageHandlerRegistrar {

	/** @return the handler of {@code GenericBroadcastMessage}s, dispatching on their request class */
	protected GenericMessageHandler getGenericMessageHandler() {
		return GenericMessageHandler.getInstance();
	}
}
