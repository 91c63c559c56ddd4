// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.intf.api.postprocessing;

import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import java.util.Collection;

/**
 * Asks for measures at a location under a filter, before a post-processor computes.
 *
 * @param <T> the context the prefetcher attaches for the computation
 */
public interface IPrefetchRequest<T> {

	ILocation getLocation();

	ICubeFilter getFilter();

	Collection<? extends IMeasureMember> getMeasures();

	T getContext();
}
