// Example host's cube engine (stand-in for the host server's engine): the values of a prefetch request.
package com.ixdaro.example.engine;

import com.ixdaro.activepivot.core.impl.api.location.Location;
import com.ixdaro.activepivot.core.impl.internal.cellset.impl.PointListRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.IPointProcedure;
import com.ixdaro.activepivot.core.intf.internal.location.IPointLocationList;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Rows of points (each with a value of at least one measure), a column a measure. */
final class RetrievalResult extends PointListRetrievalResult {

	private final List<String> measures;
	private final List<Location> points;
	private final Map<Location, Integer> rows = new HashMap<>();
	private final List<Map<Location, Object>> columns;

	RetrievalResult(final List<String> measures, final List<Map<Location, Object>> columns) {
		this.measures = measures;
		this.columns = columns;
		final Set<Location> union = new LinkedHashSet<>();
		columns.forEach(column -> union.addAll(column.keySet()));
		this.points = new ArrayList<>(union);
		for (int row = 0; row < points.size(); row++) {
			rows.put(points.get(row), row);
		}
	}

	@Override
	public IPointLocationList getPointsList() {
		return procedure -> {
			for (int row = 0; row < points.size(); row++) {
				if (!procedure.execute(points.get(row), row)) {
					return;
				}
			}
		};
	}

	@Override
	public boolean isEmpty() {
		return points.isEmpty();
	}

	@Override
	public boolean hasValuesForMeasure(final String measure) {
		return measures.contains(measure);
	}

	@Override
	public int getMeasureId(final String measure) {
		return measures.indexOf(measure);
	}

	@Override
	public int getRow(final ILocation location) {
		return rows.getOrDefault(new Location(location), -1);
	}

	@Override
	public Object read(final int row, final int measureId) {
		return columns.get(measureId).get(points.get(row));
	}

	@Override
	public double readDouble(final int row, final int measureId) {
		return ((Number) read(row, measureId)).doubleValue();
	}

	@Override
	public boolean isNull(final int row, final int measureId) {
		return read(row, measureId) == null;
	}

	@Override
	public IPositionalReader getColumn(final int measureId) {
		return row -> read(row, measureId);
	}

	@Override
	public void forEachPoint(final int[] measureIds, final IPointProcedure procedure) {
		for (int row = 0; row < points.size(); row++) {
			boolean hasValue = false;
			for (final int measureId : measureIds) {
				hasValue |= !isNull(row, measureId);
			}
			if (hasValue && !procedure.execute(points.get(row), row)) {
				return;
			}
		}
	}
}
