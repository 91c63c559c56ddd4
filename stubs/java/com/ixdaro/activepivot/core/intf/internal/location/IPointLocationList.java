// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.intf.internal.location;

import com.ixdaro.activepivot.core.intf.api.location.IPointProcedure;

/** A list of point locations. */
public interface IPointLocationList {

	void forEachPoint(IPointProcedure procedure);
}
