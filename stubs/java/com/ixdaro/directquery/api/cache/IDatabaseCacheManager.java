// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.directquery.api.cache;

import com.ixdaro.database.api.IDatabaseVersion;

import java.util.concurrent.CompletableFuture;

/** Manages the in-memory caches of a DirectQuery database. */
public interface IDatabaseCacheManager {

	/**
	 * Loads a partition of a cache in the background.
	 *
	 * @param version the database version to read
	 * @param cacheName the name of the cache
	 * @param partition the partition to load
	 * @return a future completed once the partition is loaded
	 */
	CompletableFuture<Void> prefetchCacheAsync(
			IDatabaseVersion version, String cacheName, CachePartition partition);
}
