// Example host's cube engine (stand-in for the host server's engine): the evaluation of one query.
package com.ixdaro.example.engine;

import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.AAdvancedPostProcessor;
import com.ixdaro.activepivot.core.impl.api.contextvalues.subcube.CubeFilter;
import com.ixdaro.activepivot.core.impl.api.description.impl.PostProcessorDescription;
import com.ixdaro.activepivot.core.impl.api.location.Location;
import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.api.query.GetAggregatesQuery;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessor;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetchRequest;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetcher;
import com.ixdaro.activepivot.core.intf.api.query.IQueryCache;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellSet;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.api.exceptions.service.TimeoutException;
import com.ixdaro.tech.core.api.query.QueryException;
import com.ixdaro.tech.core.api.registry.Registry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Evaluates measures at locations for one query: the cube's SUM measures and COUNT over the facts,
 * and the query's post-processed measures, each created from the registry under its plugin key and
 * run through its own prefetchers and compute. Results are kept for the query's duration.
 */
final class Evaluation implements IMeasuresProvider, IPostProcessorCreationContext {

	private final Cube cube;
	private final Map<String, PostProcessorDescription> descriptions = new HashMap<>();
	private final Map<String, IMeasureMember> created = new HashMap<>();
	private final Map<List<Object>, Map<Location, Object>> results = new HashMap<>();
	private final long deadline;

	Evaluation(final Cube cube, final List<IMeasureMemberDescription> additionalMeasures) {
		this.cube = cube;
		for (final IMeasureMemberDescription description : additionalMeasures) {
			if (!(description instanceof PostProcessorDescription postProcessor)) {
				throw new IllegalArgumentException("Unsupported measure description " + description);
			}
			descriptions.put(description.getName(), postProcessor);
		}
		final QueriesTimeLimit limit = cube.getContext().get(QueriesTimeLimit.class);
		deadline = limit == null ? Long.MAX_VALUE : System.nanoTime() + limit.seconds() * 1_000_000_000L;
	}

	@Override
	public IActivePivot getActivePivot() {
		return cube;
	}

	@Override
	public IMeasuresProvider getMeasuresProvider() {
		return this;
	}

	/** A measure of the cube or of the query; a post-processed one is created and initialized on first use. */
	@Override
	public IMeasureMember getMeasure(final String name) {
		final IMeasureMember measure = cube.measures.get(name);
		if (measure != null) {
			return measure;
		}
		IMeasureMember postProcessed = created.get(name);
		if (postProcessed == null) {
			final PostProcessorDescription description = descriptions.get(name);
			if (description == null) {
				throw new IllegalArgumentException("The cube " + cube.getId() + " has no measure " + name + ".");
			}
			final IPostProcessor postProcessor =
					Registry.create(IPostProcessor.class, description.getPluginKey(), name, this);
			try {
				postProcessor.init((Properties) description.getProperties().clone());
			} catch (final IxdaRoException e) {
				throw new IllegalStateException("The post-processor " + name + " could not be initialized: " + e.getMessage(), e);
			}
			postProcessed = new Measures.PostProcessed(name, (AAdvancedPostProcessor) postProcessor);
			created.put(name, postProcessed);
		}
		return postProcessed;
	}

	/** Runs the query with a fresh query cache in the context, under the context's cube filter. */
	ICellSet execute(final GetAggregatesQuery query) throws QueryException {
		final IContext context = cube.getContext();
		final IContextSnapshot snapshot = context.snapshot();
		context.set(IQueryCache.class, new QueryCache(cube.databaseVersion));
		try {
			final List<String> names = query.getMeasureSelections().isEmpty()
					? List.of(cube.getDefaultMeasures())
					: query.getMeasureSelections();
			final List<IMeasureMember> measures = new ArrayList<>();
			for (final String name : names) {
				measures.add(getMeasure(name));
			}
			final ICubeFilter filter = filter();
			final Map<Location, Map<String, Object>> cells = new LinkedHashMap<>();
			for (final ILocation location : query.getLocations()) {
				for (final IMeasureMember measure : measures) {
					evaluate(measure, location, filter).forEach(
							(point, value) -> cells.computeIfAbsent(point, p -> new LinkedHashMap<>()).put(measure.getName(), value));
				}
			}
			return new CellSet(names, cells);
		} catch (final IllegalArgumentException | IllegalStateException e) {
			throw new QueryException(e.getMessage(), e);
		} finally {
			context.restore(snapshot);
		}
	}

	/** The context's cube filter, or a filter granting everything. */
	ICubeFilter filter() {
		final ICubeFilter filter = cube.getContext().get(ICubeFilter.class);
		return filter == null ? new CubeFilter() : filter;
	}

	/** The values of the measure at the points of the location, under the filter. */
	Map<Location, Object> evaluate(final IMeasureMember measure, final ILocation location, final ICubeFilter filter) {
		if (System.nanoTime() > deadline) {
			throw new TimeoutException("The query on the cube " + cube.getId() + " exceeded its time limit.");
		}
		final Location scope = new Location(location);
		final List<Object> key = Arrays.asList(measure.getName(), scope, filter);
		final Map<Location, Object> cached = results.get(key);
		if (cached != null) {
			return cached;
		}
		final Map<Location, Object> values;
		if (measure instanceof Measures.Measure aggregated) {
			values = cube.aggregate(aggregated, scope, filter);
		} else {
			values = new LinkedHashMap<>();
			runPostProcessor(((Measures.PostProcessed) measure).postProcessor(), scope, filter).forEach((point, value) -> {
				if (LocationUtil.belongsToScope(scope, point)) {
					values.put(point, value);
				}
			});
		}
		results.put(key, values);
		return values;
	}

	private Map<Location, Object> runPostProcessor(
			final AAdvancedPostProcessor postProcessor, final ILocation location, final ICubeFilter filter) {
		final Map<String, List<IPrefetchRequest<?>>> requests = new LinkedHashMap<>();
		for (final IPrefetcher<?> prefetcher : postProcessor.getPrefetchers()) {
			requests.computeIfAbsent(prefetcher.getName(), name -> new ArrayList<>())
					.addAll(prefetcher.computePrefetches(location, filter));
		}
		final Retriever retriever = new Retriever(this, requests);
		postProcessor.compute(location, retriever);
		return retriever.values();
	}

	/** The values of the measures at the points of the location, as rows. */
	RetrievalResult retrieve(final ILocation location, final ICubeFilter filter, final Collection<? extends IMeasureMember> measures) {
		final List<String> names = new ArrayList<>();
		final List<Map<Location, Object>> columns = new ArrayList<>();
		for (final IMeasureMember measure : measures) {
			names.add(measure.getName());
			columns.add(evaluate(measure, location, filter));
		}
		return new RetrievalResult(names, columns);
	}

	/** The cache of one query, holding the database version it reads. */
	record QueryCache(IDatabaseVersion getDatabaseVersion, Map<Object, Object> entries) implements IQueryCache {

		QueryCache(final IDatabaseVersion databaseVersion) {
			this(databaseVersion, new ConcurrentHashMap<>());
		}

		@Override
		public Object computeIfAbsent(final Object key, final Function<Object, Object> mappingFunction) {
			final Object value = entries.get(key);
			if (value != null) {
				return value;
			}
			final Object computed = mappingFunction.apply(key);
			entries.put(key, computed);
			return computed;
		}

		@Override
		public Class<? extends com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue> getContextInterface() {
			return IQueryCache.class;
		}
	}
}
