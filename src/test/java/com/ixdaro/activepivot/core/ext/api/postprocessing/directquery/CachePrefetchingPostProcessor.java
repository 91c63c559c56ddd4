/*
 * Test post-processor that only prefetches and computes no values. When the cube initializes it,
 * initializePrefetchers reads the comma-separated level descriptions of the "partitionLevels"
 * property and builds one DatabaseCachePrefetcher on the static cacheManager for the CACHE name. A
 * query of this measure therefore leaves only its prefetches as a trace. The nested Contribution
 * registers the class under PLUGIN_KEY, which is also what getType returns, so a
 * PostProcessorDescription naming that key resolves to this class. The static cacheManager must be
 * set before the measure is first queried, because initializePrefetchers reads it at that point.
 */
package com.ixdaro.activepivot.core.ext.api.postprocessing.directquery;

import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.AAdvancedPostProcessor;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAdvancedAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessor;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetcher;
import com.ixdaro.directquery.api.cache.IDatabaseCacheManager;
import com.ixdaro.tech.core.avinternal.contributions.IExtendedPluginValueContribution;
import com.ixdaro.tech.core.avinternal.contributions.IRegistryContributor;
import com.ixdaro.tech.core.internal.contributions.impl.ExtendedPluginValueContribution;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/** Test post-processor: prefetches the cache partition of its location ({@code partitionLevels}) and computes nothing. */
public class CachePrefetchingPostProcessor extends AAdvancedPostProcessor {

	/**
	 * One key serves three places: the registry key in Contribution, the getType result and the
	 * type named by the tests' PostProcessorDescription.
	 */
	static final String PLUGIN_KEY = "TEST_CACHE_PREFETCHING";
	/**
	 * The tests' expected prefetches carry this same cache name.
	 */
	static final String CACHE = "salesCache";
	/** The cache manager the prefetches go to. */
	static volatile IDatabaseCacheManager cacheManager;

	public CachePrefetchingPostProcessor(final String name, final IPostProcessorCreationContext creationContext) {
		super(name, creationContext);
	}

	@Override
	protected List<IPrefetcher<?>> initializePrefetchers(final Properties properties) {
		// The property is required: without it getProperty returns null and split throws. For
		// example, "Continent@Geography@Geography,Year@Time@Time" gives the levels Continent then
		// Year, and the tests expect the partition values in that order.
		final List<LevelIdentifier> levels = Arrays.stream(properties.getProperty("partitionLevels").split(","))
				.map(LevelIdentifier::fromDescription).toList();
		// This is the only prefetcher. It captures whichever cacheManager the test set before the
		// query.
		return List.of(new DatabaseCachePrefetcher(
				cacheManager, pivot, CACHE, new BestEffortLocationToCachePartitionConverter(levels)));
	}

	/**
	 * Left empty on purpose: the tests check only the prefetches made before compute runs.
	 */
	@Override
	public void compute(final ILocation location, final IAdvancedAggregatesRetriever retriever) {}

	@Override
	public String getType() {
		return PLUGIN_KEY;
	}

	/** Puts this post-processor in the registry. */
	public static class Contribution implements IRegistryContributor {

		@Override
		public Set<IExtendedPluginValueContribution> getExtendedPluginValueContributions() {
			// Registers the class as an IPostProcessor under PLUGIN_KEY.
			return Set.of(new ExtendedPluginValueContribution(
					IPostProcessor.class, CachePrefetchingPostProcessor.class, "", PLUGIN_KEY));
		}
	}
}
