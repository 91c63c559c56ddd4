// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.dist.datanode.impl.internal.cube;

import com.ixdaro.activepivot.dist.datanode.impl.api.cube.IMultiVersionDataActivePivot;

/** Internal side of a data cube. */
public interface IInternalMultiVersionDataActivePivot extends IMultiVersionDataActivePivot {

	/** @return the manager of the data node of this cube */
	IDataNodeManager getDataNodeManager();
}
