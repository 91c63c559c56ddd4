// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.intf.api.postprocessing;

import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.IPointProcedure;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;

/** The values retrieved for a prefetch request: rows of point locations, a column a measure. */
public interface IAggregatesRetrievalResult {

	boolean isEmpty();

	boolean hasValuesForMeasure(String measure);

	/** The column of the measure. */
	int getMeasureId(String measure);

	/** The row of the point location, or -1 when absent. */
	int getRow(ILocation location);

	Object read(int row, int measureId);

	double readDouble(int row, int measureId);

	boolean isNull(int row, int measureId);

	IPositionalReader getColumn(int measureId);

	/** Visits the rows holding a value of at least one of the measures. */
	void forEachPoint(int[] measureIds, IPointProcedure procedure);
}
