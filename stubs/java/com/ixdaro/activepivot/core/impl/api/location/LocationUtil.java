// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.impl.api.location;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import java.util.Arrays;
import java.util.Collection;

/** Reads and derives locations. */
public final class LocationUtil {

	private LocationUtil() {
	}

	/** The depth of the location on the hierarchy, the ALL level included. */
	public static int getDepth(final ILocation location, final IHierarchyInfo hierarchy) {
		return location.getLevelDepth(hierarchy.getOrdinal() - 1);
	}

	/** The location's coordinate on the level. */
	public static Object getCoordinate(final ILocation location, final ILevelInfo level) {
		return location.getCoordinate(level.getHierarchyInfo().getOrdinal() - 1, level.getOrdinal());
	}

	/** Whether the location expresses the level. */
	public static boolean isAtOrBelowLevel(final ILocation location, final ILevelInfo level) {
		return getDepth(location, level.getHierarchyInfo()) > level.getOrdinal();
	}

	/** Whether the coordinate stands for several members: a wildcard or a collection. */
	public static boolean isRangeMember(final Object coordinate) {
		return coordinate == null || coordinate instanceof Collection<?>;
	}

	/** The location one level up on the hierarchy, or {@code null} at its top level. */
	public static ILocation parentLocation(final ILocation location, final IHierarchyInfo hierarchy) {
		return parentLocation(location, hierarchy.getOrdinal() - 1);
	}

	/** The location one level up on the hierarchy of this index, or {@code null} at its top level. */
	public static ILocation parentLocation(final ILocation location, final int hierarchyIndex) {
		final int depth = location.getLevelDepth(hierarchyIndex);
		if (depth <= 1) {
			return null;
		}
		return createModifiedLocation(location, hierarchyIndex, copyPath(location, hierarchyIndex, depth - 1));
	}

	/** Copies the location's coordinates on the hierarchy into the buffer, as far as both go. */
	public static void copyPath(final ILocation location, final int hierarchyIndex, final Object[] buffer) {
		final int length = Math.min(buffer.length, location.getLevelDepth(hierarchyIndex));
		for (int l = 0; l < length; l++) {
			buffer[l] = location.getCoordinate(hierarchyIndex, l);
		}
	}

	/** The location's first {@code depth} coordinates on the hierarchy. */
	public static Object[] copyPath(final ILocation location, final int hierarchyIndex, final int depth) {
		final Object[] path = new Object[depth];
		copyPath(location, hierarchyIndex, path);
		return path;
	}

	/** The location with the path as its coordinates on the hierarchy. */
	public static ILocation createModifiedLocation(
			final ILocation location, final IHierarchyInfo hierarchy, final Object[] path) {
		return createModifiedLocation(location, hierarchy.getOrdinal() - 1, path);
	}

	/** The location with the path as its coordinates on the hierarchy of this index. */
	public static ILocation createModifiedLocation(
			final ILocation location, final int hierarchyIndex, final Object[] path) {
		final Object[][] coordinates = Location.toArrays(location);
		coordinates[hierarchyIndex] = path.clone();
		return new Location(coordinates);
	}

	/** A builder starting from the location's coordinates. */
	public static LocationBuilder createLocationBuilder(final ILocation location) {
		return new LocationBuilder(location);
	}

	/**
	 * Whether the location lies in the scope: same depths on every hierarchy, and each coordinate
	 * within the scope's one.
	 */
	public static boolean belongsToScope(final ILocation scope, final ILocation location) {
		final int hierarchyCount = scope.getHierarchyCount();
		if (hierarchyCount != location.getHierarchyCount()) {
			return false;
		}
		for (int h = 0; h < hierarchyCount; h++) {
			if (scope.getLevelDepth(h) != location.getLevelDepth(h)) {
				return false;
			}
		}
		for (int h = 0; h < hierarchyCount; h++) {
			for (int l = 0; l < scope.getLevelDepth(h); l++) {
				if (!doesCoordinateBelongToScope(scope.getCoordinate(h, l), location.getCoordinate(h, l))) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Whether the coordinate lies within the scope's coordinate: a wildcard scope holds anything, a
	 * collection holds its members.
	 */
	public static boolean doesCoordinateBelongToScope(final Object scopeCoordinate, final Object coordinate) {
		if (scopeCoordinate == null) {
			return true;
		}
		if (coordinate == null) {
			return false;
		}
		if (scopeCoordinate instanceof Collection<?> scopeMembers) {
			return coordinate instanceof Collection<?> members
					? scopeMembers.containsAll(members)
					: scopeMembers.contains(coordinate);
		}
		if (coordinate instanceof Collection<?> members) {
			return !members.isEmpty() && members.stream().allMatch(scopeCoordinate::equals);
		}
		return scopeCoordinate.equals(coordinate);
	}

	/** Builds a location by changing coordinates of another. */
	public static final class LocationBuilder {

		private final Object[][] coordinates;

		private LocationBuilder(final ILocation location) {
			this.coordinates = Location.toArrays(location);
		}

		/** Sets a coordinate, deepening the hierarchy with wildcards when the level is below its depth. */
		public LocationBuilder setCoordinate(final int hierarchyIndex, final int levelIndex, final Object coordinate) {
			if (levelIndex >= coordinates[hierarchyIndex].length) {
				coordinates[hierarchyIndex] = Arrays.copyOf(coordinates[hierarchyIndex], levelIndex + 1);
			}
			coordinates[hierarchyIndex][levelIndex] = coordinate;
			return this;
		}

		public ILocation build() {
			return new Location(coordinates);
		}
	}
}
