// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.impl.api.postprocessing;

import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetchRequest;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * Asks for measures at a location under a filter.
 *
 * @param <T> the context attached for the computation
 */
public class PrefetchRequest<T> implements IPrefetchRequest<T> {

	private final ILocation location;
	private final ICubeFilter filter;
	private final List<IMeasureMember> measures;
	private final T context;

	public PrefetchRequest(
			final ILocation location,
			final ICubeFilter filter,
			final Collection<? extends IMeasureMember> measures,
			final T context) {
		this.location = location;
		this.filter = filter;
		this.measures = List.copyOf(measures);
		this.context = context;
	}

	public PrefetchRequest(
			final ILocation location, final ICubeFilter filter, final Collection<? extends IMeasureMember> measures) {
		this(location, filter, measures, null);
	}

	public PrefetchRequest(
			final ILocation location, final ICubeFilter filter, final IMeasureMember measure, final T context) {
		this(location, filter, List.of(measure), context);
	}

	@Override
	public ILocation getLocation() {
		return location;
	}

	@Override
	public ICubeFilter getFilter() {
		return filter;
	}

	@Override
	public List<IMeasureMember> getMeasures() {
		return measures;
	}

	@Override
	public T getContext() {
		return context;
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof PrefetchRequest<?> other
				&& Objects.equals(location, other.location)
				&& Objects.equals(filter, other.filter)
				&& measures.equals(other.measures)
				&& Objects.equals(context, other.context);
	}

	@Override
	public int hashCode() {
		return Objects.hash(location, filter, measures, context);
	}

	@Override
	public String toString() {
		return "PrefetchRequest[location=" + location + ", measures=" + measures + ", context=" + context + "]";
	}
}
