// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.atoti.server.base.private_.pivot.graphql.query;

import java.util.Comparator;

/** Identifies one GraphQL object; identifiers of a type are ordered by their {@link #comparator()}. */
public interface GlobalIdentifier<T extends GlobalIdentifier<T>> extends Comparable<T> {

	/** The identifier of an object that exists once. */
	SingleInstance SINGLE_INSTANCE = new SingleInstance();

	Comparator<T> comparator();

	@Override
	@SuppressWarnings("unchecked")
	default int compareTo(final T other) {
		return comparator().compare((T) this, other);
	}

	/** Identifier of an object that exists once. */
	record SingleInstance() implements GlobalIdentifier<SingleInstance> {

		@Override
		public Comparator<SingleInstance> comparator() {
			return (a, b) -> 0;
		}
	}
}
