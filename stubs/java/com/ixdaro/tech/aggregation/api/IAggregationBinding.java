// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.tech.aggregation.api;

/** Moves aggregates from a source to a destination, by position. */
public interface IAggregationBinding {

	/** Writes the source aggregate at {@code from} into the destination at {@code to}. */
	void copy(int from, int to);

	/** Removes the source aggregate at {@code from} from the destination aggregate at {@code to}. */
	void disaggregate(int from, int to);
}
