// Example host's cube engine (stand-in for the host server's engine): the result of a query.
package com.ixdaro.example.engine;

import com.ixdaro.activepivot.core.impl.api.location.Location;
import com.ixdaro.activepivot.core.intf.api.location.IIndexProcedure;
import com.ixdaro.activepivot.core.intf.api.location.ILocationProcedure;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Point locations, each with its values by measure name. */
final class CellSet implements ICellSet {

	private final List<String> measures;
	private final List<Location> locations;
	private final List<Map<String, Object>> values;

	CellSet(final List<String> measures, final Map<Location, Map<String, Object>> cells) {
		this.measures = measures;
		this.locations = new ArrayList<>(cells.keySet());
		this.values = new ArrayList<>(cells.values());
	}

	@Override
	public int getLocationCount() {
		return locations.size();
	}

	@Override
	public boolean isEmpty() {
		return locations.isEmpty();
	}

	@Override
	public Object getCoordinate(final int locationIndex, final int hierarchyIndex, final int levelIndex) {
		return locations.get(locationIndex).getCoordinate(hierarchyIndex, levelIndex);
	}

	@Override
	public Object getCellValue(final int locationIndex, final String measure) {
		return values.get(locationIndex).get(measure);
	}

	@Override
	public void forEachLocation(final ILocationProcedure procedure) {
		for (int i = 0; i < locations.size() && procedure.execute(locations.get(i), i); i++) {
			// visits until the procedure stops
		}
	}

	@Override
	public void forEachLocation(final IIndexProcedure procedure) {
		for (int i = 0; i < locations.size() && procedure.execute(i); i++) {
			// visits until the procedure stops
		}
	}

	@Override
	public void forEachLocationWithReader(final ILocationReaderProcedure procedure, final String measure) {
		for (int i = 0; i < locations.size(); i++) {
			final Object value = values.get(i).get(measure);
			if (value != null && !procedure.execute(locations.get(i), i, index -> ((Number) value).doubleValue())) {
				return;
			}
		}
	}

	@Override
	public void forEachCell(final ICellProcedure procedure) {
		for (int i = 0; i < locations.size(); i++) {
			for (final String measure : measures) {
				final Object value = values.get(i).get(measure);
				if (value != null && !procedure.execute(locations.get(i), measure, value)) {
					return;
				}
			}
		}
	}

	@Override
	public String toString() {
		final StringBuilder text = new StringBuilder("CellSet[");
		for (int i = 0; i < locations.size(); i++) {
			text.append(i == 0 ? "" : ", ").append(locations.get(i)).append('=').append(values.get(i));
		}
		return text.append(']').toString();
	}
}
