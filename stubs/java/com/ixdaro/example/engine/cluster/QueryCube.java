// Example host's cube engine (stand-in for the host server's distribution): a query cube of the loopback cluster.
package com.ixdaro.example.engine.cluster;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotDescription;
import com.ixdaro.activepivot.dist.impl.avinternal.distribution.IDistributedActivePivot;
import com.ixdaro.activepivot.dist.querynode.internal.cube.IInternalMultiVersionDistributedActivePivot;
import com.ixdaro.example.engine.UserContexts;

import java.util.List;

/**
 * A query cube: its data lives on the data cubes of the cluster, reached through its messenger. It holds the
 * users' contexts of its own; it answers no query (no job runs one on it).
 */
public final class QueryCube implements IInternalMultiVersionDistributedActivePivot, IDistributedActivePivot {

	private final String id;
	private final UserContexts contexts;
	private final LoopbackMessenger messenger;

	QueryCube(final String id, final UserContexts contexts, final LoopbackMessenger messenger) {
		this.id = id;
		this.contexts = contexts;
		this.messenger = messenger;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public IContext getContext() {
		return contexts.context(id);
	}

	@Override
	public IActivePivotVersion getHead() {
		throw new UnsupportedOperationException("stand-in: the query cube answers no query");
	}

	@Override
	public IActivePivotVersion getHead(final String branch) {
		return getHead();
	}

	@Override
	public List<? extends IHierarchy> getHierarchies() {
		throw new UnsupportedOperationException("stand-in: the query cube answers no query");
	}

	@Override
	public IActivePivotDescription getDescription() {
		throw new UnsupportedOperationException("stand-in: the query cube answers no query");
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
	public LoopbackMessenger getMessenger() {
		return messenger;
	}

	@Override
	public String toString() {
		return "QueryCube[" + id + "]";
	}
}
