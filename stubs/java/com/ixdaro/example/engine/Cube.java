// Example host's cube engine (stand-in for the host server's engine): a cube loaded from a CSV, in one version.
package com.ixdaro.example.engine;

import com.ixdaro.activepivot.core.impl.api.location.Location;
import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.api.query.GetAggregatesQuery;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotDescription;
import com.ixdaro.activepivot.core.intf.api.description.IMeasuresDescription;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.ILocationConverter;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellSet;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.tech.core.api.query.QueryException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * A cube and its only version: hierarchies (the measures hierarchy at index 0), SUM measures over
 * the facts, and {@link Measures#COUNT}. Locations hold one coordinate array an axis hierarchy
 * (index = ordinal - 1), from the ALL member down.
 */
final class Cube implements IMultiVersionActivePivot, IActivePivotVersion, ILocationConverter,
		IActivePivotDescription, IMeasuresDescription {

	/** A row of the CSV: its member path on each axis hierarchy (ALL member first) and its measure values. */
	record Fact(Object[][] paths, double[] values) {}

	private final String id;
	final List<Hierarchy> axes;
	final Map<String, Measures.Measure> measures;
	final List<Fact> facts;
	final UserContexts contexts;
	final ContentStore contentStore;
	final IDatabaseVersion databaseVersion = new DatabaseCacheManager.DatabaseVersion(1L);
	private final List<IHierarchy> hierarchies = new ArrayList<>();

	Cube(final String id, final List<Hierarchy> axes, final Map<String, Measures.Measure> measures, final List<Fact> facts,
			final UserContexts contexts, final ContentStore contentStore) {
		this.id = id;
		this.axes = axes;
		this.measures = measures;
		this.facts = facts;
		this.contexts = contexts;
		this.contentStore = contentStore;
		hierarchies.add(new Measures.MeasuresHierarchy(measures));
		hierarchies.addAll(axes);
	}

	@Override
	public String getId() {
		return id;
	}

	/** The current user's context of this cube. */
	@Override
	public IContext getContext() {
		return contexts.context(id);
	}

	@Override
	public IActivePivotVersion getHead() {
		return this;
	}

	@Override
	public IActivePivotVersion getHead(final String branch) {
		return this;
	}

	@Override
	public List<IHierarchy> getHierarchies() {
		return hierarchies;
	}

	@Override
	public IActivePivotDescription getDescription() {
		return this;
	}

	@Override
	public IMeasuresDescription getMeasuresDescription() {
		return this;
	}

	@Override
	public String[] getDefaultMeasures() {
		return new String[] {Measures.COUNT};
	}

	@Override
	public ILocationConverter getLocationConverter() {
		return this;
	}

	@Override
	public ICellSet execute(final GetAggregatesQuery query) throws QueryException {
		return new Evaluation(this, query.getAdditionalMeasures()).execute(query);
	}

	Level level(final LevelIdentifier identifier) {
		for (final Hierarchy hierarchy : axes) {
			if (hierarchy.getIdentifier().equals(identifier.getHierarchy())) {
				final Level level = hierarchy.level(identifier.getLevelName());
				if (level != null) {
					return level;
				}
			}
		}
		throw new IllegalArgumentException("The cube " + id + " has no level " + identifier.toDescription() + ".");
	}

	/**
	 * The location of these members: each hierarchy goes down to its deepest given level, a level
	 * not given being a wildcard; a list value is several members, null a wildcard.
	 */
	@Override
	public ILocation convert(final Map<LevelIdentifier, ?> members, final boolean flag) {
		final Object[][] coordinates = allLocationArrays();
		members.forEach((identifier, member) -> {
			final Level level = level(identifier);
			final int h = level.hierarchy().getOrdinal() - 1;
			if (coordinates[h].length <= level.getOrdinal()) {
				coordinates[h] = Arrays.copyOf(coordinates[h], level.getOrdinal() + 1);
			}
			coordinates[h][level.getOrdinal()] = member instanceof List<?> list ? List.copyOf(list) : member;
		});
		return new Location(coordinates);
	}

	/** One coordinate array an axis hierarchy, each holding the ALL member only. */
	Object[][] allLocationArrays() {
		final Object[][] coordinates = new Object[axes.size()][];
		for (int h = 0; h < coordinates.length; h++) {
			coordinates[h] = new Object[] {Hierarchy.ALL};
		}
		return coordinates;
	}

	/** Whether the fact lies in the location. */
	static boolean matches(final Fact fact, final ILocation location) {
		for (int h = 0; h < location.getHierarchyCount(); h++) {
			final Object[] path = fact.paths()[h];
			for (int l = 0; l < location.getLevelDepth(h); l++) {
				if (l >= path.length || !LocationUtil.doesCoordinateBelongToScope(location.getCoordinate(h, l), path[l])) {
					return false;
				}
			}
		}
		return true;
	}

	/** The point of the location that the fact contributes to. */
	static Location point(final Fact fact, final ILocation location) {
		final Object[][] coordinates = new Object[location.getHierarchyCount()][];
		for (int h = 0; h < coordinates.length; h++) {
			coordinates[h] = Arrays.copyOf(fact.paths()[h], location.getLevelDepth(h));
		}
		return new Location(coordinates);
	}

	/** The facts the filter grants: on each restricted hierarchy, those of a granted leaf member. */
	Predicate<Fact> granted(final ICubeFilter filter) {
		final List<Set<List<Object>>> grantedPaths = new ArrayList<>();
		for (final Hierarchy hierarchy : axes) {
			if (filter != null && filter.isHierarchyRestricted(hierarchy.getIdentifier())) {
				final Set<List<Object>> paths = new HashSet<>();
				filter.retrieveMembers(hierarchy, hierarchy.getLevels().size() - 1)
						.forEach(member -> paths.add(Arrays.asList(member.getObjectPath())));
				grantedPaths.add(paths);
			} else {
				grantedPaths.add(null);
			}
		}
		return fact -> {
			for (int h = 0; h < grantedPaths.size(); h++) {
				if (grantedPaths.get(h) != null && !grantedPaths.get(h).contains(Arrays.asList(fact.paths()[h]))) {
					return false;
				}
			}
			return true;
		};
	}

	/** The number of distinct members (tuples of members) of the levels among the granted facts of the location. */
	long countLeaves(final ILocation location, final ICubeFilter filter, final List<LevelIdentifier> leafLevels) {
		final Predicate<Fact> granted = granted(filter);
		final List<Level> levels = leafLevels.stream().map(this::level).toList();
		final Set<List<Object>> leaves = new HashSet<>();
		for (final Fact fact : facts) {
			if (granted.test(fact) && matches(fact, location)) {
				final List<Object> leaf = new ArrayList<>();
				for (final Level level : levels) {
					leaf.add(Arrays.asList(Arrays.copyOf(fact.paths()[level.hierarchy().getOrdinal() - 1], level.getOrdinal() + 1)));
				}
				leaves.add(leaf);
			}
		}
		return leaves.size();
	}

	/** Sums each measure over the granted facts of the location, by point. */
	Map<Location, Object> aggregate(final Measures.Measure measure, final ILocation location, final ICubeFilter filter) {
		final Predicate<Fact> granted = granted(filter);
		final int column = new ArrayList<>(measures.keySet()).indexOf(measure.name());
		final Map<Location, Object> points = new LinkedHashMap<>();
		for (final Fact fact : facts) {
			if (granted.test(fact) && matches(fact, location)) {
				final Location point = point(fact, location);
				if (measure.isCount()) {
					points.merge(point, 1L, (a, b) -> (Long) a + (Long) b);
				} else {
					points.merge(point, fact.values()[column], (a, b) -> (Double) a + (Double) b);
				}
			}
		}
		return points;
	}

	@Override
	public String toString() {
		return "Cube[" + id + "]";
	}
}
