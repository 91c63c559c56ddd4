// Example host's cube engine (stand-in for the host server's distribution): a cluster of cubes of this JVM.
package com.ixdaro.example.engine.cluster;

import com.ixdaro.activepivot.core.impl.internal.cube.IInternalActivePivotSchema;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.core.intf.api.cube.ICatalog;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.internal.security.IContextValueManager;
import com.ixdaro.activepivot.dist.common.impl.internal.messenger.IClusterView;
import com.ixdaro.activepivot.dist.common.impl.internal.messenger.MemberAddress;
import com.ixdaro.example.engine.ExampleEngine;
import com.ixdaro.example.engine.UserContexts;
import com.ixdaro.tech.core.api.agent.IAgent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

/**
 * A cluster whose members are cubes of this JVM, each speaking through a {@link LoopbackMessenger}: data cubes
 * (engine cubes) and query cubes. A member joins when its cube starts its distribution and leaves when it stops;
 * each join or leave installs a new view. The cluster's manager holds all its cubes.
 */
public final class LoopbackCluster {

	/** The schema of the cluster's manager. */
	public static final String SCHEMA = "ClusterSchema";
	/** The catalog of the cluster's manager. */
	public static final String CATALOG = "ClusterCatalog";

	private final String clusterId;
	private final List<LoopbackMessenger> members = new ArrayList<>();
	private final Map<String, IMultiVersionActivePivot> cubes = Collections.synchronizedMap(new LinkedHashMap<>());
	/** The context values of the users on the query cubes. */
	private final UserContexts queryContexts = new UserContexts();
	private final Manager manager = new Manager();
	private IClusterView view;

	public LoopbackCluster(final String clusterId) {
		this.clusterId = clusterId;
		this.view = new View(List.of(), 0L, clusterId);
	}

	/** Makes the engine's cube a data cube of this cluster, its distribution started. */
	public DataCube addDataCube(final ExampleEngine engine) {
		final DataCube cube = new DataCube(
				engine.getManager().getActivePivot(engine.getCubeName()),
				new LoopbackMessenger(this, address(engine.getCubeName()), engine.getContextValueManager()));
		cubes.put(cube.getId(), cube);
		cube.startDistribution();
		return cube;
	}

	/** Adds a query cube of this id to this cluster, its distribution started. */
	public QueryCube addQueryCube(final String cubeId) {
		final QueryCube cube = new QueryCube(cubeId, queryContexts, new LoopbackMessenger(this, address(cubeId), queryContexts));
		cubes.put(cubeId, cube);
		cube.startDistribution();
		return cube;
	}

	/** The manager holding the cubes of this cluster. */
	public IActivePivotManager getManager() {
		return manager;
	}

	/** The context values of the users on the query cubes. */
	public IContextValueManager getQueryContextValueManager() {
		return queryContexts;
	}

	private MemberAddress address(final String cubeId) {
		return new MemberAddress("loopback://" + clusterId + "/" + cubeId);
	}

	synchronized void join(final LoopbackMessenger member) {
		members.add(member);
		installView();
	}

	synchronized void leave(final LoopbackMessenger member) {
		members.remove(member);
		installView();
	}

	private void installView() {
		view = new View(members.stream().map(LoopbackMessenger::getAddress).toList(), view.getViewId() + 1, clusterId);
		notifyAll();
	}

	synchronized IClusterView view() {
		return view;
	}

	synchronized List<LoopbackMessenger> members() {
		return List.copyOf(members);
	}

	/** Waits until the condition holds, checked again at each new view. */
	synchronized void await(final BooleanSupplier condition, final long timeout, final TimeUnit unit)
			throws InterruptedException, TimeoutException {
		final long deadline = System.nanoTime() + unit.toNanos(timeout);
		while (!condition.getAsBoolean()) {
			final long left = deadline - System.nanoTime();
			if (left <= 0) {
				throw new TimeoutException("No such view of the cluster " + clusterId + " within " + timeout + " " + unit);
			}
			TimeUnit.NANOSECONDS.timedWait(this, left);
		}
	}

	/** A view of the cluster. */
	private record View(List<MemberAddress> members, long id, String cluster) implements IClusterView {

		@Override
		public List<MemberAddress> getClusterMembers() {
			return members;
		}

		@Override
		public long getViewId() {
			return id;
		}

		@Override
		public String getClusterId() {
			return cluster;
		}
	}

	/** The manager of the cluster's cubes, and its one schema. */
	private final class Manager implements IActivePivotManager, IInternalActivePivotSchema {

		@Override
		public Map<String, Manager> getSchemas() {
			return Map.of(SCHEMA, this);
		}

		@Override
		public Map<String, ICatalog> getCatalogs() {
			return Map.of(CATALOG, this::getPivotIds);
		}

		@Override
		public Map<String, IMultiVersionActivePivot> getActivePivots() {
			synchronized (cubes) {
				return Collections.unmodifiableMap(new LinkedHashMap<>(cubes));
			}
		}

		@Override
		public IMultiVersionActivePivot getActivePivot(final String pivotId) {
			return cubes.get(pivotId);
		}

		@Override
		public Collection<String> getPivotIds() {
			return getActivePivots().keySet();
		}

		@Override
		public IMultiVersionActivePivot retrieveActivePivot(final String pivotId) {
			return getActivePivot(pivotId);
		}

		@Override
		public IAgent.State getStatus() {
			return IAgent.State.STARTED;
		}
	}
}
