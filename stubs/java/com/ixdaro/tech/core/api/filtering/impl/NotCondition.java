// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.tech.core.api.filtering.impl;

import java.util.Objects;

/** Accepts the values that the given condition refuses. */
public class NotCondition {

	private final Object condition;

	public NotCondition(final Object condition) {
		this.condition = condition;
	}

	public Object getCondition() {
		return condition;
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof NotCondition other && Objects.equals(condition, other.condition);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(condition) * 31 + 1;
	}

	@Override
	public String toString() {
		return "NOT(" + condition + ")";
	}
}
