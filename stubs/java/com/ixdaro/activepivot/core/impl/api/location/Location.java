// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.impl.api.location;

import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import java.io.Serializable;
import java.util.Arrays;

/**
 * A location held as one coordinate array a hierarchy (index = hierarchy ordinal - 1), from the ALL
 * level down to the location's depth.
 */
public class Location implements IPointLocationReader, Serializable {

	private static final long serialVersionUID = 1L;

	private final Object[][] coordinates;

	/** @param coordinates one coordinate array a hierarchy; copied */
	public Location(final Object[][] coordinates) {
		this.coordinates = new Object[coordinates.length][];
		for (int h = 0; h < coordinates.length; h++) {
			this.coordinates[h] = coordinates[h].clone();
		}
	}

	/** A copy of the given location. */
	public Location(final ILocation location) {
		this(toArrays(location));
	}

	/** The coordinate arrays of a location, one a hierarchy. */
	public static Object[][] toArrays(final ILocation location) {
		final Object[][] arrays = new Object[location.getHierarchyCount()][];
		for (int h = 0; h < arrays.length; h++) {
			arrays[h] = new Object[location.getLevelDepth(h)];
			for (int l = 0; l < arrays[h].length; l++) {
				arrays[h][l] = location.getCoordinate(h, l);
			}
		}
		return arrays;
	}

	@Override
	public int getHierarchyCount() {
		return coordinates.length;
	}

	@Override
	public int getLevelDepth(final int hierarchyIndex) {
		return coordinates[hierarchyIndex].length;
	}

	@Override
	public Object getCoordinate(final int hierarchyIndex, final int levelIndex) {
		return coordinates[hierarchyIndex][levelIndex];
	}

	@Override
	public ILocation asImmutable() {
		return this;
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof Location other && Arrays.deepEquals(coordinates, other.coordinates);
	}

	@Override
	public int hashCode() {
		return Arrays.deepHashCode(coordinates);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		for (int h = 0; h < coordinates.length; h++) {
			if (h > 0) {
				sb.append('|');
			}
			for (int l = 0; l < coordinates[h].length; l++) {
				if (l > 0) {
					sb.append('\\');
				}
				sb.append(coordinates[h][l] == null ? "*" : coordinates[h][l]);
			}
		}
		return sb.toString();
	}
}
