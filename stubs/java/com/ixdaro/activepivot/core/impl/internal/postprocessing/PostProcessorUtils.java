// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.impl.internal.postprocessing;

import com.ixdaro.activepivot.core.intf.api.postprocessing.IAdvancedAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetchRequest;
import com.ixdaro.activepivot.core.intf.api.postprocessing.PostProcessorInitializationException;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.core.api.function.SerializableConsumer;
import java.util.Collection;

/** Helpers for post-processors. */
public final class PostProcessorUtils {

	private PostProcessorUtils() {
	}

	/**
	 * The single request made by the prefetcher of this name.
	 *
	 * @throws IllegalStateException when there is none or more than one
	 */
	public static IPrefetchRequest<?> getOnlyPrefetchRequest(
			final IAdvancedAggregatesRetriever retriever, final String prefetcherName) {
		final IPrefetchRequest<?> request = findOnlyPrefetchRequest(retriever, prefetcherName);
		if (request == null) {
			throw new IllegalStateException("No prefetch operation recorded under `" + prefetcherName + "`");
		}
		return request;
	}

	/**
	 * The single request made by the prefetcher of this name, or {@code null} when there is none.
	 *
	 * @throws IllegalStateException when there is more than one
	 */
	public static IPrefetchRequest<?> findOnlyPrefetchRequest(
			final IAdvancedAggregatesRetriever retriever, final String prefetcherName) {
		final Collection<? extends IPrefetchRequest<Object>> requests = retriever.getPrefechRequests(prefetcherName);
		if (requests == null || requests.isEmpty()) {
			return null;
		}
		if (requests.size() > 1) {
			throw new IllegalStateException(
					"Too many prefetch operations recorded under `%s`: got %d".formatted(prefetcherName, requests.size()));
		}
		return requests.iterator().next();
	}

	/** A writer that writes the value into a cell. */
	public static SerializableConsumer<IWritableCell> createConstantValueWriter(final Object value, final int type)
			throws PostProcessorInitializationException {
		return cell -> cell.write(value);
	}
}
