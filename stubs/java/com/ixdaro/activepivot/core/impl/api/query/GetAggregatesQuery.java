// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.impl.api.query;

import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/** Asks a cube version for the values of measures at locations. */
public class GetAggregatesQuery implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<ILocation> locations;
	private final List<IMeasureMemberDescription> additionalMeasures;
	private final List<String> measureSelections;

	public GetAggregatesQuery(
			final List<ILocation> locations,
			final List<IMeasureMemberDescription> additionalMeasures,
			final List<String> measureSelections) {
		this.locations = List.copyOf(locations);
		this.additionalMeasures = List.copyOf(additionalMeasures);
		this.measureSelections = List.copyOf(measureSelections);
	}

	public static Builder builder() {
		return new Builder();
	}

	public List<ILocation> getLocations() {
		return locations;
	}

	/** Measures defined for this query only. */
	public List<IMeasureMemberDescription> getAdditionalMeasures() {
		return additionalMeasures;
	}

	/** The names of the measures to return. */
	public List<String> getMeasureSelections() {
		return measureSelections;
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof GetAggregatesQuery other
				&& locations.equals(other.locations)
				&& additionalMeasures.equals(other.additionalMeasures)
				&& measureSelections.equals(other.measureSelections);
	}

	@Override
	public int hashCode() {
		return Objects.hash(locations, additionalMeasures, measureSelections);
	}

	@Override
	public String toString() {
		return "GetAggregatesQuery[locations=" + locations + ", additionalMeasures=" + additionalMeasures
				+ ", measureSelections=" + measureSelections + "]";
	}

	/** Builds a {@link GetAggregatesQuery}; every list is empty unless set. */
	public static class Builder {

		private List<ILocation> locations = List.of();
		private List<IMeasureMemberDescription> additionalMeasures = List.of();
		private List<String> measureSelections = List.of();

		public Builder locations(final List<ILocation> locations) {
			this.locations = locations;
			return this;
		}

		public Builder additionalMeasures(final List<IMeasureMemberDescription> additionalMeasures) {
			this.additionalMeasures = additionalMeasures;
			return this;
		}

		public Builder measureSelections(final List<String> measureSelections) {
			this.measureSelections = measureSelections;
			return this;
		}

		public GetAggregatesQuery build() {
			return new GetAggregatesQuery(locations, additionalMeasures, measureSelections);
		}
	}
}
