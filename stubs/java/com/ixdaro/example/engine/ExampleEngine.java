// Example host's cube engine (stand-in for the host server's engine): the entry point of the example host.
package com.ixdaro.example.engine;

import com.ixdaro.activepivot.core.impl.internal.cube.IInternalActivePivotSchema;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.core.intf.api.cube.ICatalog;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.internal.security.IContextValueManager;
import com.ixdaro.activepivot.core.intf.internal.security.IContextValuePropagator;
import com.ixdaro.activepivot.server.intf.api.entitlements.IActivePivotContentService;
import com.ixdaro.activepivot.server.intf.api.webservices.IConfigurationService;
import com.ixdaro.activepivot.server.intf.private_.rest.query.IJsonQueryService;
import com.ixdaro.directquery.api.cache.IDatabaseCacheManager;
import com.ixdaro.tech.core.api.agent.IAgent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A cube loaded from a CSV, with the host services around it. The CSV has a header line, then one
 * fact a line. A header {@code Level@Hierarchy@Dimension} is a level (a hierarchy's levels in
 * column order, under an ALL level); any other header is a measure summed over the facts, named
 * {@code Name} or {@code Folder/Name}. The cube also has the measure {@code contributors.COUNT}.
 */
public final class ExampleEngine {

	/** The schema holding the cube. */
	public static final String SCHEMA = "ExampleSchema";
	/** The catalog listing the cube. */
	public static final String CATALOG = "ExampleCatalog";

	private final Cube cube;
	private final Manager manager;
	private final UserContexts contexts;
	private final ContentStore contentStore;
	private final JsonQueryService queryService;
	private final DatabaseCacheManager databaseCacheManager = new DatabaseCacheManager();

	private ExampleEngine(final Cube cube) {
		this.cube = cube;
		this.contexts = cube.contexts;
		this.contentStore = cube.contentStore;
		this.manager = new Manager(cube);
		this.queryService = new JsonQueryService(manager);
	}

	/** Loads the cube of this name from the CSV. */
	public static ExampleEngine load(final String cubeName, final Reader csv) {
		final List<List<String>> lines = readCsv(csv);
		if (lines.isEmpty()) {
			throw new IllegalArgumentException("The CSV of the cube " + cubeName + " has no header.");
		}
		final List<String> header = lines.getFirst();
		final Map<HierarchyIdentifier, List<Integer>> levelColumns = new LinkedHashMap<>();
		final Map<HierarchyIdentifier, List<String>> levelNames = new LinkedHashMap<>();
		final Map<String, Measures.Measure> measures = new LinkedHashMap<>();
		final List<Integer> measureColumns = new ArrayList<>();
		for (int column = 0; column < header.size(); column++) {
			final String name = header.get(column).trim();
			if (name.contains("@")) {
				final LevelIdentifier level = LevelIdentifier.fromDescription(name);
				levelColumns.computeIfAbsent(level.getHierarchy(), h -> new ArrayList<>()).add(column);
				levelNames.computeIfAbsent(level.getHierarchy(), h -> new ArrayList<>()).add(level.getLevelName());
			} else {
				final int slash = name.lastIndexOf('/');
				final String measure = name.substring(slash + 1);
				measures.put(measure, new Measures.Measure(measure, slash < 0 ? null : name.substring(0, slash)));
				measureColumns.add(column);
			}
		}
		measures.put(Measures.COUNT, new Measures.Measure(Measures.COUNT, null));
		final List<Hierarchy> axes = new ArrayList<>();
		levelNames.forEach((hierarchy, names) -> axes.add(
				new Hierarchy(hierarchy.getDimensionName(), hierarchy.getHierarchyName(), axes.size() + 1, names)));
		final List<Cube.Fact> facts = new ArrayList<>();
		for (int line = 1; line < lines.size(); line++) {
			final List<String> row = lines.get(line);
			if (row.size() != header.size()) {
				throw new IllegalArgumentException("Line " + (line + 1) + " of the CSV of the cube " + cubeName
						+ " has " + row.size() + " values instead of " + header.size() + ".");
			}
			final Object[][] paths = new Object[axes.size()][];
			int h = 0;
			for (final List<Integer> columns : levelColumns.values()) {
				paths[h] = axes.get(h).add(columns.stream().map(c -> (Object) row.get(c).trim()).toArray()).path();
				h++;
			}
			final double[] values = new double[measureColumns.size()];
			for (int m = 0; m < values.length; m++) {
				final String value = row.get(measureColumns.get(m)).trim();
				values[m] = value.isEmpty() ? 0 : Double.parseDouble(value);
			}
			facts.add(new Cube.Fact(paths, values));
		}
		return new ExampleEngine(new Cube(cubeName, axes, measures, facts, new UserContexts(), new ContentStore()));
	}

	/** Lines of comma separated values; a value may be quoted with {@code "}, a quote doubled inside. */
	private static List<List<String>> readCsv(final Reader csv) {
		final List<List<String>> lines = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(csv)) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.isBlank()) {
					continue;
				}
				final List<String> values = new ArrayList<>();
				final StringBuilder value = new StringBuilder();
				boolean quoted = false;
				for (int i = 0; i < line.length(); i++) {
					final char c = line.charAt(i);
					if (c == '"' && quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
						value.append('"');
						i++;
					} else if (c == '"') {
						quoted = !quoted;
					} else if (c == ',' && !quoted) {
						values.add(value.toString());
						value.setLength(0);
					} else {
						value.append(c);
					}
				}
				values.add(value.toString());
				lines.add(values);
			}
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		}
		return lines;
	}

	/** The cube's name. */
	public String getCubeName() {
		return cube.getId();
	}

	public IActivePivotManager getManager() {
		return manager;
	}

	public IContextValueManager getContextValueManager() {
		return contexts;
	}

	public IContextValuePropagator getContextValuePropagator() {
		return contexts;
	}

	public IJsonQueryService getQueryService() {
		return queryService;
	}

	public IConfigurationService getConfigurationService() {
		return contentStore;
	}

	public IActivePivotContentService getContentService() {
		return contentStore;
	}

	public IDatabaseCacheManager getDatabaseCacheManager() {
		return databaseCacheManager;
	}

	/** The catalog listing the cube. */
	record Catalog(Cube cube) implements ICatalog {
		@Override
		public Collection<String> getActivePivots() {
			return List.of(cube.getId());
		}
	}

	/** The manager of the one cube, and its schema. */
	private static final class Manager implements IActivePivotManager, IInternalActivePivotSchema {

		private final Cube cube;

		private Manager(final Cube cube) {
			this.cube = cube;
		}

		@Override
		public Map<String, Manager> getSchemas() {
			return Map.of(SCHEMA, this);
		}

		@Override
		public Map<String, Catalog> getCatalogs() {
			return Map.of(CATALOG, new Catalog(cube));
		}

		@Override
		public Map<String, IMultiVersionActivePivot> getActivePivots() {
			return Map.of(cube.getId(), cube);
		}

		@Override
		public IMultiVersionActivePivot getActivePivot(final String pivotId) {
			return cube.getId().equals(pivotId) ? cube : null;
		}

		@Override
		public Collection<String> getPivotIds() {
			return List.of(cube.getId());
		}

		@Override
		public IMultiVersionActivePivot retrieveActivePivot(final String pivotId) {
			return getActivePivot(pivotId);
		}

		@Override
		public IAgent.State getStatus() {
			return IAgent.State.STARTED;
		}
	}
}
