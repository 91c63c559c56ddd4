// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.tech.aggregation.api.IAggregationFunction;
import java.util.List;

/** A measure aggregating fields of the facts with an aggregation function. */
public interface IAggregatedMeasure extends IMeasureMember {

	IAggregationFunction getAggregationFunction();

	List<String> getFieldNames();

	int[] getFieldTypes();
}
