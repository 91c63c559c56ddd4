// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.intf.internal.postprocessing;

import com.ixdaro.tech.aggregation.api.IGenericAggregation;
import java.util.Optional;

/** A post-processor whose values aggregate with a known aggregation. */
public interface IOutputAggregationPostProcessor {

	Optional<IGenericAggregation> getOutputAggregation();
}
