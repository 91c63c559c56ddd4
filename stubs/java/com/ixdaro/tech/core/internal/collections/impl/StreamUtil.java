// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.tech.core.internal.collections.impl;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Collectors;

public final class StreamUtil {

	private StreamUtil() {}

	/**
	 * Collects the only element whose key (given by {@code keyExtractor}) equals {@code key}, or
	 * nothing; fails when several elements have that key.
	 */
	public static <T, K> Collector<T, ?, Optional<T>> toZeroOrOne(
			final K key, final Function<? super T, ? extends K> keyExtractor) {
		return Collectors.collectingAndThen(
				Collectors.filtering(t -> Objects.equals(key, keyExtractor.apply(t)), Collectors.toList()),
				list -> {
					if (list.size() > 1) {
						throw new IllegalStateException("More than one element with the key " + key + ": " + list);
					}
					return list.isEmpty() ? Optional.empty() : Optional.of(list.getFirst());
				});
	}
}
