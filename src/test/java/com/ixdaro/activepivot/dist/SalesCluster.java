/*
 * Builds an in-process LoopbackCluster named "sales" with two data cubes, each loaded from the
 * rows of sales.csv for one continent, plus the query cube "Sales" over them. Each call to create
 * reads the file again and returns a new cluster.
 */
package com.ixdaro.activepivot.dist;

import com.ixdaro.example.engine.ExampleEngine;
import com.ixdaro.example.engine.cluster.LoopbackCluster;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

/** Test cluster: the example sales split by continent into the data cubes Sales_EU and Sales_AM, under the query cube Sales. */
public final class SalesCluster {

	private SalesCluster() {}

	public static LoopbackCluster create() {
		final LoopbackCluster cluster = new LoopbackCluster("sales");
		cluster.addDataCube(part("Sales_EU", "Europe"));
		cluster.addDataCube(part("Sales_AM", "America"));
		cluster.addQueryCube("Sales");
		return cluster;
	}

	/**
	 * Keeps the header line and every line containing the continent between commas. For "Europe",
	 * a line must contain ",Europe," to be kept.
	 */
	private static ExampleEngine part(final String cubeId, final String continent) {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				SalesCluster.class.getResourceAsStream("/example/sales.csv"), StandardCharsets.UTF_8))) {
			final List<String> lines = reader.lines().toList();
			// The header is the first line. The kept rows are joined by newlines, so the engine
			// reads a CSV with the same columns as the full file.
			return ExampleEngine.load(cubeId, new StringReader(lines.getFirst() + "\n" + lines.stream()
					.filter(line -> line.contains("," + continent + ","))
					.collect(Collectors.joining("\n"))));
		} catch (final IOException e) {
			// Wrapping IOException as an unchecked exception lets create be called without a
			// throws clause.
			throw new UncheckedIOException(e);
		}
	}
}
