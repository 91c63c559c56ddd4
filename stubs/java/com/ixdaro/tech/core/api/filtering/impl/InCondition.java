// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.tech.core.api.filtering.impl;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/** Accepts the values among the given ones. */
public class InCondition {

	private final Set<Object> values;

	public InCondition(final Collection<?> values) {
		this.values = new LinkedHashSet<>(values);
	}

	public Set<Object> getValues() {
		return values;
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof InCondition other && values.equals(other.values);
	}

	@Override
	public int hashCode() {
		return values.hashCode();
	}

	@Override
	public String toString() {
		return "IN " + values;
	}
}
