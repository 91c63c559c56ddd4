// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.impl.api.cube.hierarchy;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import java.util.List;

/** Finds hierarchies and levels of a cube. */
public final class HierarchiesUtil {

	private HierarchiesUtil() {
	}

	/**
	 * The cube's hierarchy of this identifier.
	 *
	 * @throws IllegalArgumentException when the cube has none
	 */
	public static IHierarchy getHierarchy(final IActivePivot pivot, final HierarchyIdentifier identifier) {
		for (final IHierarchy hierarchy : pivot.getHierarchies()) {
			if (hierarchy.getHierarchyInfo().getIdentifier().equals(identifier)) {
				return hierarchy;
			}
		}
		throw new IllegalArgumentException(
				"The cube " + pivot.getId() + " has no hierarchy " + identifier.toDescription() + ".");
	}

	/** The cube's hierarchy described by this info. */
	public static IHierarchy getHierarchy(final IActivePivot pivot, final IHierarchyInfo hierarchyInfo) {
		return getHierarchy(pivot, hierarchyInfo.getIdentifier());
	}

	/**
	 * The cube's level of this identifier.
	 *
	 * @throws IllegalArgumentException when the cube has none
	 */
	public static ILevelInfo getLevel(final IActivePivot pivot, final LevelIdentifier identifier) {
		for (final ILevelInfo level : getHierarchy(pivot, identifier.getHierarchy()).getLevels()) {
			if (level.getIdentifier().equals(identifier)) {
				return level;
			}
		}
		throw new IllegalArgumentException(
				"The cube " + pivot.getId() + " has no level " + identifier.toDescription() + ".");
	}

	/** Whether the hierarchy has an ALL level above its members. */
	public static boolean isAllMember(final IHierarchy hierarchy) {
		final List<ILevelInfo> levels = hierarchy.getLevels();
		return !levels.isEmpty() && levels.getFirst().getClassificationType() == ILevelInfo.ClassificationType.ALL;
	}

	/** Whether the hierarchy has no ALL level, so that one of its members is always selected. */
	public static boolean isSlicing(final IHierarchy hierarchy) {
		return !isAllMember(hierarchy);
	}

	/** Whether this is the measures hierarchy, at ordinal 0. */
	public static boolean isMeasureHierarchy(final IHierarchy hierarchy) {
		return hierarchy.getOrdinal() == 0;
	}
}
