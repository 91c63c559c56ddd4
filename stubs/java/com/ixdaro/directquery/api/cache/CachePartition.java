// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.directquery.api.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** A partition of a DirectQuery cache: one value for each level of the cache's partitioning. */
public final class CachePartition {

	private final List<Object> values;

	public CachePartition(final List<Object> values) {
		this.values = Collections.unmodifiableList(new ArrayList<>(values));
	}

	public List<Object> getValues() {
		return this.values;
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof CachePartition other && this.values.equals(other.values);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.values);
	}

	@Override
	public String toString() {
		return "CachePartition" + this.values;
	}
}
