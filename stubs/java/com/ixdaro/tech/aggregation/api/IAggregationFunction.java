// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.tech.aggregation.api;

import java.util.List;

/** An aggregation function (SUM, MAX...), which makes aggregations for given fields. */
public interface IAggregationFunction {

	/** The function's key, such as {@code SUM}. */
	String key();

	IGenericAggregation createAggregation(List<String> fieldNames, int[] fieldTypes);
}
