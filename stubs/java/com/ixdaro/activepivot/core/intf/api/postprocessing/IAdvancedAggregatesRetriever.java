// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.intf.api.postprocessing;

import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.tech.chunks.api.arrays.IArrayCursor;
import com.ixdaro.tech.chunks.api.arrays.IArrayWriter;
import java.util.Collection;

/** Gives a post-processor its prefetched values and collects the values it computes, by row. */
public interface IAdvancedAggregatesRetriever extends IArrayWriter {

	/** The requests made by the prefetcher of this name, or {@code null}. */
	<T> Collection<? extends IPrefetchRequest<T>> getPrefechRequests(String prefetcherName);

	IAggregatesRetrievalResult retrieveAggregates(IPrefetchRequest<?> request);

	/** The values of the single request made by the prefetcher of this name. */
	IAggregatesRetrievalResult retrieveAggregates(String prefetcherName);

	/** Adds a point to the result; returns its row. */
	int addPoint(ILocation location);

	boolean isNull(int row);

	/** A cursor over the result's rows. */
	IArrayCursor createArrayCursor();
}
