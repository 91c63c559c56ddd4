// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.dist.datanode.impl.internal.cube;

import com.ixdaro.activepivot.dist.impl.avinternal.messenger.IDistributedMessenger;

/** The member of the cluster that a data cube speaks through. */
public interface IDataNode {

	/** @return the messenger of this data node */
	IDistributedMessenger getMessenger();
}
