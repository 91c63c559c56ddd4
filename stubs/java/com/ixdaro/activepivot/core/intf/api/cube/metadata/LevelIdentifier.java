// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.intf.api.cube.metadata;

import java.io.Serializable;
import java.util.Objects;

/** Identifies a level by its dimension, hierarchy and level names; described as {@code level@hierarchy@dimension}. */
public class LevelIdentifier implements Serializable {

	private static final long serialVersionUID = 1L;

	private final HierarchyIdentifier hierarchy;
	private final String levelName;

	public LevelIdentifier(final String dimensionName, final String hierarchyName, final String levelName) {
		this.hierarchy = new HierarchyIdentifier(dimensionName, hierarchyName);
		this.levelName = levelName;
	}

	/** The description {@code level@hierarchy@dimension}. */
	public static String toDescription(
			final String dimensionName, final String hierarchyName, final String levelName) {
		return levelName + HierarchyIdentifier.SEPARATOR + hierarchyName + HierarchyIdentifier.SEPARATOR + dimensionName;
	}

	/**
	 * Parses a description {@code level@hierarchy@dimension}.
	 *
	 * @throws IllegalArgumentException when the description has not that form
	 */
	public static LevelIdentifier fromDescription(final String description) {
		final String[] parts = description.split(HierarchyIdentifier.SEPARATOR, -1);
		if (parts.length != 3) {
			throw new IllegalArgumentException(
					"Invalid level description '" + description + "': expected level@hierarchy@dimension");
		}
		return new LevelIdentifier(parts[2], parts[1], parts[0]);
	}

	public String toDescription() {
		return toDescription(getDimensionName(), getHierarchyName(), levelName);
	}

	public HierarchyIdentifier getHierarchy() {
		return hierarchy;
	}

	public String getDimensionName() {
		return hierarchy.getDimensionName();
	}

	public String getHierarchyName() {
		return hierarchy.getHierarchyName();
	}

	public String getLevelName() {
		return levelName;
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof LevelIdentifier other
				&& hierarchy.equals(other.hierarchy)
				&& Objects.equals(levelName, other.levelName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(hierarchy, levelName);
	}

	@Override
	public String toString() {
		return toDescription();
	}
}
