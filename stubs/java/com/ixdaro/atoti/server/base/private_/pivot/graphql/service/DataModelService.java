// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.atoti.server.base.private_.pivot.graphql.service;

import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.atoti.server.base.private_.pivot.graphql.query.cube.CubeGlobalIdentifier;

/** Looks up the data model's objects. */
public interface DataModelService {

	/** The identified cube; fails with a not-found exception when there is none. */
	IMultiVersionActivePivot getCube(CubeGlobalIdentifier cubeIdentifier);
}
