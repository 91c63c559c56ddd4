// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.intf.api.cube.metadata;

import java.io.Serializable;
import java.util.Objects;

/** Identifies a dimension by its name. */
public class DimensionIdentifier implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;

	public DimensionIdentifier(final String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof DimensionIdentifier other && Objects.equals(name, other.name);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(name);
	}

	@Override
	public String toString() {
		return name;
	}
}
