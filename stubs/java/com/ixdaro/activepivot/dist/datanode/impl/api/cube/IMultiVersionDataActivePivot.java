// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.dist.datanode.impl.api.cube;

import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;

/** A data cube: a pivot holding data and answering the query cubes of the cluster. */
public interface IMultiVersionDataActivePivot extends IMultiVersionActivePivot {

	/** @return the identifier of this data cube in the cluster */
	String getUniqueIdentifierInCluster();

	/** Starts the distribution of this data cube. */
	void startDistribution();

	/** Stops the distribution of this data cube. */
	void stopDistribution();
}
