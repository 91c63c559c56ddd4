// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.dist.datanode.impl.internal.cube;

/** Manages the data node of a data cube. */
public interface IDataNodeManager {

	/** @return the data node */
	IDataNode getDataNode();
}
