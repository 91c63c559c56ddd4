// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.dist.common.impl.internal.messenger.handler;

import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.dist.common.impl.internal.messenger.IInternalDistributedMessenger;
import com.ixdaro.tech.core.api.registry.IPluginValue;

/** Plugin type: registers message handlers on the messenger of a pivot. */
public interface IMessageHandlerRegistrar extends IPluginValue {

	/**
	 * Registers handlers on the messenger of a pivot.
	 *
	 * @param messenger the messenger
	 * @param pivot the pivot the messenger serves
	 */
	void registerHandlers(IInternalDistributedMessenger messenger, IMultiVersionActivePivot pivot);
}
