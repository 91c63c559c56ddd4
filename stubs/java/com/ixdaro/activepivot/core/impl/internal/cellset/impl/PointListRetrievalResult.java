// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.impl.internal.cellset.impl;

import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.location.IPointLocationList;

/** A retrieval result whose rows are a list of point locations. */
public abstract class PointListRetrievalResult implements IAggregatesRetrievalResult {

	/** The point locations, by row. */
	public abstract IPointLocationList getPointsList();
}
