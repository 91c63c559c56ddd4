// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.tech.aggregation.api;

import com.ixdaro.tech.chunks.api.arrays.IArrayWriter;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;

/** An aggregation over fields of given types. */
public interface IGenericAggregation {

	/** Binds the aggregates of {@code source} to {@code destination}. */
	IAggregationBinding bindAggregates(IPositionalReader source, IArrayWriter destination);

	/** The types of the aggregated fields. */
	int[] getSourceTypes();
}
