/*
 * Checks which cache partitions DatabaseCachePrefetcher asks for. Each parameterized case loads a
 * fresh engine from sales.csv, may set a cube filter on the Continent hierarchy, queries the
 * prefetching measure at one location, and compares the prefetches recorded by that engine's
 * DatabaseCacheManager with the expected ones. When the location and filter pin exactly one
 * Continent member, one [Continent, Year] partition is expected. With two members, nothing is
 * expected. A second test calls computePrefetches directly with the query cube of SalesCluster and
 * expects no prefetch.
 */
package com.ixdaro.activepivot.core.ext.api.postprocessing.directquery;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.params.provider.Arguments.arguments;

import com.ixdaro.activepivot.copper.private_.PropertiesCodec;
import com.ixdaro.activepivot.core.impl.api.contextvalues.subcube.CubeFilter;
import com.ixdaro.activepivot.core.impl.api.description.impl.PostProcessorDescription;
import com.ixdaro.activepivot.core.impl.api.query.GetAggregatesQuery;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.dist.SalesCluster;
import com.ixdaro.example.engine.DatabaseCacheManager;
import com.ixdaro.example.engine.ExampleEngine;
import com.ixdaro.directquery.api.cache.CachePartition;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

class DatabaseCachePrefetcherTest {

	private static final LevelIdentifier CONTINENT = LevelIdentifier.fromDescription("Continent@Geography@Geography");
	private static final LevelIdentifier YEAR = LevelIdentifier.fromDescription("Year@Time@Time");
	/**
	 * The order Continent then Year matches the "partitionLevels" property and the order of the
	 * expected partition values.
	 */
	private static final List<LevelIdentifier> PARTITION_LEVELS = List.of(CONTINENT, YEAR);

	/**
	 * Each case has a display name, the members of the queried location by level, a filter path on
	 * Continent's hierarchy (null for no filter) and the expected partition values. Arrays.asList
	 * is used because List.of rejects the leading null of a filter path.
	 */
	static Stream<Arguments> locations() {
		final List<String> bothContinents = List.of("Europe", "America");
		return Stream.of(
				arguments("one member a level", Map.of(CONTINENT, "Europe", YEAR, "2023"), null, List.of(List.of("Europe", "2023"))),
				arguments("the filter's one member", Map.of(YEAR, "2023"), Arrays.asList(null, "Europe"), List.of(List.of("Europe", "2023"))),
				arguments("two members", Map.of(CONTINENT, bothContinents, YEAR, "2023"), null, List.of()),
				arguments("the filter's two members", Map.of(YEAR, "2023"), Arrays.asList(null, bothContinents), List.of()));
	}

	@ParameterizedTest(name = "{0}")
	@MethodSource("locations")
	void prefetchesThePartitionOfTheQueriedLocation(
			final String name, final Map<LevelIdentifier, Object> members, final List<Object> filterPath,
			final List<List<Object>> partitions) throws Exception {
		final ExampleEngine engine;
		// A new engine per case keeps one case's prefetches out of another's cache manager.
		try (Reader csv = new InputStreamReader(getClass().getResourceAsStream("/example/sales.csv"), StandardCharsets.UTF_8)) {
			engine = ExampleEngine.load("Sales", csv);
		}
		// This must be set before the query, because the post-processor reads the static field
		// when it builds its prefetcher.
		CachePrefetchingPostProcessor.cacheManager = engine.getDatabaseCacheManager();
		final IMultiVersionActivePivot cube = engine.getManager().getActivePivot("Sales");
		if (filterPath != null) {
			// The filter goes on the cube's context, so the query sees only the filter's Continent
			// members even when the location leaves Continent open.
			cube.getContext().set(ICubeFilter.class,
					new CubeFilter().edit().includeMembersWithConditions(CONTINENT.getHierarchy(), filterPath).build());
		}
		final Properties properties = new Properties();
		properties.setProperty(PropertiesCodec.UNDERLYING_MEASURES, "Sales");
		// This property must list the same levels, in the same order, as PARTITION_LEVELS.
		properties.setProperty("partitionLevels", "Continent@Geography@Geography,Year@Time@Time");
		final IActivePivotVersion head = cube.getHead();

		// The prefetching measure is declared inline as an additional measure named "Prefetching"
		// and then selected by that name.
		head.execute(GetAggregatesQuery.builder()
				.locations(List.of(head.getLocationConverter().convert(members, true)))
				.additionalMeasures(List.of(new PostProcessorDescription("Prefetching", CachePrefetchingPostProcessor.PLUGIN_KEY, properties)))
				.measureSelections(List.of("Prefetching"))
				.build());

		// containsExactlyElementsOf checks count and order. An empty expected list therefore
		// asserts that no prefetch was recorded at all.
		assertThat(((DatabaseCacheManager) engine.getDatabaseCacheManager()).getPrefetches())
				.containsExactlyElementsOf(partitions.stream().map(values -> new DatabaseCacheManager.Prefetch(
						new DatabaseCacheManager.DatabaseVersion(1L), CachePrefetchingPostProcessor.CACHE, new CachePartition(values)))
						.toList());
	}

	@Test
	void asksNothingOnADistributedCube() {
		// This manager is not attached to any engine, so a prefetch from computePrefetches is the
		// only way its record could fill.
		final DatabaseCacheManager cacheManager = new DatabaseCacheManager();
		final IActivePivotManager manager = SalesCluster.create().getManager();
		// The prefetcher is given the distributed query cube, while the location is converted by
		// the head of the data cube Sales_EU.
		final IActivePivot queryCube = (IActivePivot) manager.getActivePivot("Sales");
		final IActivePivotVersion dataCube = manager.getActivePivot("Sales_EU").getHead();

		// For a single-member location on the distributed cube, computePrefetches returns no
		// prefetches.
		assertThat(new DatabaseCachePrefetcher(cacheManager, queryCube, CachePrefetchingPostProcessor.CACHE,
				new BestEffortLocationToCachePartitionConverter(PARTITION_LEVELS))
				.computePrefetches(dataCube.getLocationConverter().convert(Map.of(CONTINENT, "Europe", YEAR, "2023"), true), new CubeFilter()))
				.isEmpty();
		// The manager must also have recorded nothing.
		assertThat(cacheManager.getPrefetches()).isEmpty();
	}
}
