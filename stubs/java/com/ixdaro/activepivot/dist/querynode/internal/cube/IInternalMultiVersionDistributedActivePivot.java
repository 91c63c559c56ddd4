// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.dist.querynode.internal.cube;

import com.ixdaro.activepivot.dist.impl.api.cube.IMultiVersionDistributedActivePivot;
import com.ixdaro.activepivot.dist.impl.avinternal.messenger.IDistributedMessenger;

/** Internal side of a query cube. */
public interface IInternalMultiVersionDistributedActivePivot extends IMultiVersionDistributedActivePivot {

	/** @return the messenger of this query cube */
	IDistributedMessenger getMessenger();
}
