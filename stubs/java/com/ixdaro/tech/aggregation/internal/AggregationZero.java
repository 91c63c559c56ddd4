// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.tech.aggregation.internal;

import com.ixdaro.tech.aggregation.api.IAggregationFunction;
import com.ixdaro.tech.chunks.api.types.Types;

import java.util.Optional;

/** Zeros of aggregation functions and of data types. */
public final class AggregationZero {

	private AggregationZero() {}

	/** The aggregate of no value for {@code function} over fields of {@code sourceTypes}, if it has one. */
	public static Optional<Object> of(final IAggregationFunction function, final int[] sourceTypes) {
		if (!"SUM".equals(function.key()) || sourceTypes.length != 1) {
			return Optional.empty();
		}
		return Optional.ofNullable(ofType(sourceTypes[0]));
	}

	/** The zero of the data type {@code type}, or null when it has none. */
	public static Object ofType(final int type) {
		return switch (type) {
			case Types.TYPE_INT -> 0;
			case Types.TYPE_LONG -> 0L;
			case Types.TYPE_FLOAT -> 0f;
			case Types.TYPE_DOUBLE -> 0d;
			default -> null;
		};
	}
}
