// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.tech.aggregation.internal;

import com.ixdaro.tech.aggregation.api.IAggregationFunction;

/** Whether an aggregation function can remove a contribution from an aggregate. */
public enum AggregationRemovalSupport {
	/** The function removes a contribution by itself (SUM). */
	NATIVE,
	/** The function cannot remove a contribution. */
	NONE;

	public static AggregationRemovalSupport of(final IAggregationFunction function) {
		return "SUM".equals(function.key()) ? NATIVE : NONE;
	}
}
