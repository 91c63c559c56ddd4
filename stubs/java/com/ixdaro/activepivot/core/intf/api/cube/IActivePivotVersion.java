// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.intf.api.cube;

import com.ixdaro.activepivot.core.impl.api.query.GetAggregatesQuery;
import com.ixdaro.activepivot.core.intf.api.location.ILocationConverter;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellSet;
import com.ixdaro.tech.core.api.query.QueryException;

/** One version of a cube, which queries run against. */
public interface IActivePivotVersion extends IActivePivot {

	ILocationConverter getLocationConverter();

	ICellSet execute(GetAggregatesQuery query) throws QueryException;
}
