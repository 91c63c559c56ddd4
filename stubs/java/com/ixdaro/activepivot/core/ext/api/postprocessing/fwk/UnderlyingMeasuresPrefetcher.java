// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.ext.api.postprocessing.fwk;

import com.ixdaro.activepivot.core.impl.api.postprocessing.PrefetchRequest;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetchRequest;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetcher;
import java.util.Collection;
import java.util.List;

/** Requests underlying measures at the location being computed, under the query's filter. */
public class UnderlyingMeasuresPrefetcher implements IPrefetcher<Object> {

	private final String name;
	private final IMeasuresProvider measuresProvider;
	private final List<String> measures;

	public UnderlyingMeasuresPrefetcher(
			final String name, final IMeasuresProvider measuresProvider, final String... measures) {
		this.name = name;
		this.measuresProvider = measuresProvider;
		this.measures = List.of(measures);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Collection<? extends IPrefetchRequest<Object>> computePrefetches(
			final ILocation location, final ICubeFilter cubeFilter) {
		final List<IMeasureMember> members = measures.stream().map(measuresProvider::getMeasure).toList();
		return List.of(new PrefetchRequest<>(location, cubeFilter, members, null));
	}
}
