// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.tech.core.api.filtering.impl;

import java.util.Objects;

/** Accepts the values equal to the given one. */
public class EqualCondition {

	private final Object value;

	public EqualCondition(final Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof EqualCondition other && Objects.equals(value, other.value);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(value);
	}

	@Override
	public String toString() {
		return "= " + value;
	}
}
