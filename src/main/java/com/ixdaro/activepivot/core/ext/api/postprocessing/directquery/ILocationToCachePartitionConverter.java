package com.ixdaro.activepivot.core.ext.api.postprocessing.directquery;

import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.directquery.api.cache.CachePartition;

import java.util.Collection;

/**
 * Utility to convert a location to a DirectQuery cache partition, that will be used as
 * the argument of a cache prefetching request.
 * Generally, the levels in the cache partition are a subset of the locations levels.
 */
@FunctionalInterface
public interface ILocationToCachePartitionConverter {

	/**
	 * Converts a location to a collection of cache partitions that will be prefetched in the cache.
	 *
	 * @param location   The location of the cell request
	 * @param filter     The cube filter of the request
	 * @param activePivot The pivot on which the query runs
	 * @return a collection of cache partitions that will be prefetched in the cache
	 */
	Collection<CachePartition> convert(
			final ILocation location,
			final ICubeFilter filter,
			final IActivePivot activePivot);

}
