// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.intf.api.cube.metadata;

import java.io.Serializable;
import java.util.Objects;

/** Identifies a hierarchy by its dimension and hierarchy names; described as {@code hierarchy@dimension}. */
public class HierarchyIdentifier implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Separates the names in a description. */
	public static final String SEPARATOR = "@";

	private final String dimensionName;
	private final String hierarchyName;

	public HierarchyIdentifier(final String dimensionName, final String hierarchyName) {
		this.dimensionName = dimensionName;
		this.hierarchyName = hierarchyName;
	}

	/**
	 * Parses a description {@code hierarchy@dimension}.
	 *
	 * @throws IllegalArgumentException when the description has not that form
	 */
	public static HierarchyIdentifier fromDescription(final String description) {
		final String[] parts = description.split(SEPARATOR, -1);
		if (parts.length != 2) {
			throw new IllegalArgumentException(
					"Invalid hierarchy description '" + description + "': expected hierarchy@dimension");
		}
		return new HierarchyIdentifier(parts[1], parts[0]);
	}

	public String toDescription() {
		return hierarchyName + SEPARATOR + dimensionName;
	}

	public String getDimensionName() {
		return dimensionName;
	}

	public String getHierarchyName() {
		return hierarchyName;
	}

	public DimensionIdentifier getDimension() {
		return new DimensionIdentifier(dimensionName);
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof HierarchyIdentifier other
				&& Objects.equals(dimensionName, other.dimensionName)
				&& Objects.equals(hierarchyName, other.hierarchyName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(dimensionName, hierarchyName);
	}

	@Override
	public String toString() {
		return toDescription();
	}
}
