// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.intf.api.cube;

import java.util.Collection;

/** A schema: cubes that share their data. */
public interface IActivePivotSchema {

	Collection<String> getPivotIds();

	IMultiVersionActivePivot retrieveActivePivot(String pivotId);
}
