// Example host's cube engine (stand-in for the host's DirectQuery cache manager): records each prefetch.
package com.ixdaro.example.engine;

import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.directquery.api.cache.CachePartition;
import com.ixdaro.directquery.api.cache.IDatabaseCacheManager;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records each cache prefetch and completes it at once: the example cube holds its data in memory. */
public final class DatabaseCacheManager implements IDatabaseCacheManager {

	/** The one version of the example database. */
	public record DatabaseVersion(long epoch) implements IDatabaseVersion {}

	/** A recorded prefetch. */
	public record Prefetch(IDatabaseVersion version, String cacheName, CachePartition partition) {}

	private final List<Prefetch> prefetches = new CopyOnWriteArrayList<>();

	@Override
	public CompletableFuture<Void> prefetchCacheAsync(
			final IDatabaseVersion version, final String cacheName, final CachePartition partition) {
		prefetches.add(new Prefetch(version, cacheName, partition));
		return CompletableFuture.completedFuture(null);
	}

	/** The prefetches recorded so far, in order. */
	public List<Prefetch> getPrefetches() {
		return List.copyOf(prefetches);
	}
}
