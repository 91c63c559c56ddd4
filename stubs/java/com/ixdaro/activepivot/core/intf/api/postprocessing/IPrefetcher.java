// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.intf.api.postprocessing;

import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import java.util.Collection;

/**
 * Computes the prefetch requests a post-processor needs for a location.
 *
 * @param <T> the context attached to the requests
 */
public interface IPrefetcher<T> {

	String getName();

	Collection<? extends IPrefetchRequest<T>> computePrefetches(ILocation location, ICubeFilter cubeFilter);
}
