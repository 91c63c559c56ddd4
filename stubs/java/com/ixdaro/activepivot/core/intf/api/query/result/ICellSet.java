// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.intf.api.query.result;

import com.ixdaro.activepivot.core.intf.api.location.IIndexProcedure;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.ILocationProcedure;

/** The result of a query: locations, each with a value a measure. */
public interface ICellSet {

	int getLocationCount();

	boolean isEmpty();

	/** The coordinate of the location of this index. */
	Object getCoordinate(int locationIndex, int hierarchyIndex, int levelIndex);

	/** The value of the measure at the location of this index, or {@code null}. */
	Object getCellValue(int locationIndex, String measure);

	void forEachLocation(ILocationProcedure procedure);

	void forEachLocation(IIndexProcedure procedure);

	/** Visits the locations holding a value of the measure, the reader giving that value at index 0. */
	void forEachLocationWithReader(ILocationReaderProcedure procedure, String measure);

	void forEachCell(ICellProcedure procedure);

	/** Reads the values of a location. */
	interface ICellReader {

		double readDouble(int index);
	}

	/** Visits locations with a reader of their values; returns {@code false} to stop. */
	@FunctionalInterface
	interface ILocationReaderProcedure {

		boolean execute(ILocation location, int index, ICellReader reader);
	}

	/** Visits cells; returns {@code false} to stop. */
	@FunctionalInterface
	interface ICellProcedure {

		boolean execute(ILocation location, String measure, Object value);
	}
}
