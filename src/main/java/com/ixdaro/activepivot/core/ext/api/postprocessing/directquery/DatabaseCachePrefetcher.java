package com.ixdaro.activepivot.core.ext.api.postprocessing.directquery;

import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetchRequest;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetcher;
import com.ixdaro.activepivot.core.intf.api.query.IQueryCache;
import com.ixdaro.activepivot.dist.impl.avinternal.distribution.IDistributedActivePivot;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.database.cache.internal.impl.DatabaseCacheLoggers;
import com.ixdaro.directquery.api.cache.IDatabaseCacheManager;

import java.util.Collection;
import java.util.List;

/**
 * A prefetcher that can be used to asynchronously load partitions into a in-memory DirectQuery
 * cache before a query runs.
 *
 * <p>The prefetch does not return any request: the partitions are loaded in the background.
 */
public final class DatabaseCachePrefetcher implements IPrefetcher<Void> {

	private final IDatabaseCacheManager cacheManager;
	private final IActivePivot pivot;
	private final String cacheName;

	private final ILocationToCachePartitionConverter locationToCachePartitionConverter;

	/**
	 * Constructor.
	 *
	 * @param cacheManager  cache manager
	 * @param pivot         pivot
	 * @param cacheName     Name of the cache
	 * @param locationToCachePartitionConverter used to convert a location to a cache partition
	 */
	public DatabaseCachePrefetcher(
			final IDatabaseCacheManager cacheManager,
			final IActivePivot pivot,
			final String cacheName,
			final ILocationToCachePartitionConverter locationToCachePartitionConverter) {
		this.cacheManager = cacheManager;
		this.pivot = pivot;
		this.cacheName = cacheName;
		this.locationToCachePartitionConverter = locationToCachePartitionConverter;
	}

	@Override
	public Collection<? extends IPrefetchRequest<Void>> computePrefetches(
			final ILocation location,
			final ICubeFilter cubeFilter) {
		// Returning before reading the query cache: for distributed pivots nothing is prefetched
		// at all.
		if (this.pivot instanceof IDistributedActivePivot) {
			// Distributed pivots are not supported
			return List.of();
		}

		// Read once, so every partition of this call is prefetched against the same database
		// version.
		final IDatabaseVersion databaseVersion =
				this.pivot.getContext().get(IQueryCache.class).getDatabaseVersion();

		// The futures are not awaited: this method returns while the loads may still be running.
		this.locationToCachePartitionConverter.convert(location, cubeFilter, this.pivot)
				.forEach(partition ->
						this.cacheManager
								.prefetchCacheAsync(databaseVersion, cacheName, partition)
								.whenComplete((v, error) -> {
									// A failed prefetch is only logged as a warning; it never
									// fails or delays the query that triggered it.
									if (error != null) {
										DatabaseCacheLoggers.LOCAL_CACHE_LOGGER
												.atWarn()
												.setCause(error)
												.log(() -> "Error prefetching cache for partition "
														+ partition
														+ " in cache "
														+ cacheName
														+ " in post-processor prefetch");
									}
								}));

		// Always empty, so the post-processor is never given a request to wait for.
		return List.of();
	}

	@Override
	public String getName() {
		return getClass().getSimpleName();
	}

}
