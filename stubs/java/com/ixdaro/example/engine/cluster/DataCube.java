// Example host's cube engine (stand-in for the host server's distribution): a data cube of the loopback cluster.
package com.ixdaro.example.engine.cluster;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.dist.datanode.impl.internal.cube.IDataNode;
import com.ixdaro.activepivot.dist.datanode.impl.internal.cube.IDataNodeManager;
import com.ixdaro.activepivot.dist.datanode.impl.internal.cube.IInternalMultiVersionDataActivePivot;

/** An engine cube as a data cube: it answers queries itself and speaks to the cluster through its data node. */
public final class DataCube implements IInternalMultiVersionDataActivePivot, IDataNodeManager, IDataNode {

	private final IMultiVersionActivePivot cube;
	private final LoopbackMessenger messenger;

	DataCube(final IMultiVersionActivePivot cube, final LoopbackMessenger messenger) {
		this.cube = cube;
		this.messenger = messenger;
	}

	@Override
	public String getId() {
		return cube.getId();
	}

	@Override
	public IContext getContext() {
		return cube.getContext();
	}

	@Override
	public IActivePivotVersion getHead() {
		return cube.getHead();
	}

	@Override
	public IActivePivotVersion getHead(final String branch) {
		return cube.getHead(branch);
	}

	/** The cube's id at its member's address. */
	@Override
	public String getUniqueIdentifierInCluster() {
		return getId() + "@" + messenger.getAddressAsString();
	}

	@Override
	public void startDistribution() {
		messenger.start(this);
	}

	@Override
	public void stopDistribution() {
		messenger.stop();
	}

	@Override
	public IDataNodeManager getDataNodeManager() {
		return this;
	}

	@Override
	public IDataNode getDataNode() {
		return this;
	}

	@Override
	public LoopbackMessenger getMessenger() {
		return messenger;
	}

	@Override
	public String toString() {
		return "DataCube[" + getId() + "]";
	}
}
