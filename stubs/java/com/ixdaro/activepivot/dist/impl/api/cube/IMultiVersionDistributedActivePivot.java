// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.dist.impl.api.cube;

import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;

/** A query cube: a pivot answering queries from the data cubes of the cluster. */
public interface IMultiVersionDistributedActivePivot extends IMultiVersionActivePivot {

	/** Starts the distribution of queries. */
	void startDistribution();

	/** Stops the distribution of queries. */
	void stopDistribution();
}
