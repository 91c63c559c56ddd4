// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.server.json.api.discovery;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** What a cube exposes: measures, dimensions, named sets, KPIs and the context values set on it. */
public class CubeDiscovery {

	private String name;
	private String caption;
	private String description;
	private List<MeasureDiscovery> measures = new ArrayList<>();
	private List<DimensionDiscovery> dimensions = new ArrayList<>();
	private List<SetDiscovery> sets = new ArrayList<>();
	private List<KpiDiscovery> kpis = new ArrayList<>();
	private List<JsonContextValue> contextValues = new ArrayList<>();

	public CubeDiscovery() {}

	public CubeDiscovery(
			final String name,
			final String caption,
			final String description,
			final List<MeasureDiscovery> measures,
			final List<DimensionDiscovery> dimensions,
			final List<SetDiscovery> sets,
			final List<KpiDiscovery> kpis,
			final List<JsonContextValue> contextValues) {
		this.name = name;
		this.caption = caption;
		this.description = description;
		this.measures = measures;
		this.dimensions = dimensions;
		this.sets = sets;
		this.kpis = kpis;
		this.contextValues = contextValues;
	}

	public String getName() {
		return this.name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getCaption() {
		return this.caption;
	}

	public void setCaption(final String caption) {
		this.caption = caption;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public List<MeasureDiscovery> getMeasures() {
		return this.measures;
	}

	public void setMeasures(final List<MeasureDiscovery> measures) {
		this.measures = measures;
	}

	public List<DimensionDiscovery> getDimensions() {
		return this.dimensions;
	}

	public void setDimensions(final List<DimensionDiscovery> dimensions) {
		this.dimensions = dimensions;
	}

	public List<SetDiscovery> getSets() {
		return this.sets;
	}

	public void setSets(final List<SetDiscovery> sets) {
		this.sets = sets;
	}

	public List<KpiDiscovery> getKpis() {
		return this.kpis;
	}

	public void setKpis(final List<KpiDiscovery> kpis) {
		this.kpis = kpis;
	}

	/** @return the context values set on the cube */
	public List<JsonContextValue> getContextValues() {
		return this.contextValues;
	}

	public void setContextValues(final List<JsonContextValue> contextValues) {
		this.contextValues = contextValues;
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof CubeDiscovery other
				&& Objects.equals(this.name, other.name)
				&& Objects.equals(this.caption, other.caption)
				&& Objects.equals(this.description, other.description)
				&& Objects.equals(this.measures, other.measures)
				&& Objects.equals(this.dimensions, other.dimensions)
				&& Objects.equals(this.sets, other.sets)
				&& Objects.equals(this.kpis, other.kpis)
				&& Objects.equals(this.contextValues, other.contextValues);
	}

	@Override
	public int hashCode() {
		return Objects.hash(
				this.name, this.caption, this.description, this.measures, this.dimensions, this.sets, this.kpis,
				this.contextValues);
	}

	@Override
	public String toString() {
		return "CubeDiscovery[name=" + this.name + "]";
	}
}
