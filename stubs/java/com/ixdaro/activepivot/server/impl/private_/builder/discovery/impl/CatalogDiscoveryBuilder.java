// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.server.impl.private_.builder.discovery.impl;

import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.server.json.api.discovery.CubeDiscovery;
import com.ixdaro.example.engine.Discovery;

/** Builds the discovery of the cubes of a catalog. */
public final class CatalogDiscoveryBuilder {

	private CatalogDiscoveryBuilder() {}

	/**
	 * @param pivot a cube
	 * @return what the cube exposes to the current user
	 */
	public static CubeDiscovery createCubeDiscovery(final IMultiVersionActivePivot pivot) {
		return Discovery.cube(pivot);
	}
}
