// Example host's cube engine (stand-in for the host server's engine): what a post-processor reads and writes.
package com.ixdaro.example.engine;

import com.ixdaro.activepivot.core.impl.api.location.Location;
import com.ixdaro.activepivot.core.impl.internal.postprocessing.PostProcessorUtils;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAdvancedAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetchRequest;
import com.ixdaro.tech.chunks.api.arrays.IArrayCursor;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Gives a post-processor the requests its prefetchers made, evaluates them on demand with the same
 * engine, and collects the points and values it writes (a row a point).
 */
final class Retriever implements IAdvancedAggregatesRetriever, IPositionalReader {

	private final Evaluation evaluation;
	private final Map<String, List<IPrefetchRequest<?>>> requests;
	private final Map<IPrefetchRequest<?>, IAggregatesRetrievalResult> retrieved = new HashMap<>();
	private final List<Location> points = new ArrayList<>();
	private final Map<Location, Integer> rows = new HashMap<>();
	private final List<Object> values = new ArrayList<>();

	Retriever(final Evaluation evaluation, final Map<String, List<IPrefetchRequest<?>>> requests) {
		this.evaluation = evaluation;
		this.requests = requests;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> Collection<? extends IPrefetchRequest<T>> getPrefechRequests(final String prefetcherName) {
		return (Collection<? extends IPrefetchRequest<T>>) (Collection<?>) requests.get(prefetcherName);
	}

	@Override
	public IAggregatesRetrievalResult retrieveAggregates(final IPrefetchRequest<?> request) {
		return retrieved.computeIfAbsent(request,
				r -> evaluation.retrieve(r.getLocation(), r.getFilter(), r.getMeasures()));
	}

	@Override
	public IAggregatesRetrievalResult retrieveAggregates(final String prefetcherName) {
		return retrieveAggregates(PostProcessorUtils.getOnlyPrefetchRequest(this, prefetcherName));
	}

	@Override
	public int addPoint(final ILocation location) {
		return rows.computeIfAbsent(new Location(location), point -> {
			points.add(point);
			values.add(null);
			return points.size() - 1;
		});
	}

	@Override
	public void write(final int position, final Object value) {
		values.set(position, value);
	}

	@Override
	public void writeDouble(final int position, final double value) {
		values.set(position, value);
	}

	@Override
	public Object read(final int position) {
		return values.get(position);
	}

	@Override
	public boolean isNull(final int row) {
		return values.get(row) == null;
	}

	@Override
	public IArrayCursor createArrayCursor() {
		return new IArrayCursor() {
			private int position;

			@Override
			public void moveToPosition(final int position) {
				this.position = position;
			}

			@Override
			public void write(final Object value) {
				Retriever.this.write(position, value);
			}
		};
	}

	/** The written values, by point. */
	Map<Location, Object> values() {
		final Map<Location, Object> written = new LinkedHashMap<>();
		for (int row = 0; row < points.size(); row++) {
			if (values.get(row) != null) {
				written.put(points.get(row), values.get(row));
			}
		}
		return written;
	}
}
