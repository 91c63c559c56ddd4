// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.server.json.api.discovery;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** What a cube exposes: measures, dimensions, named sets, KPIs and the context values set on it. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CubeDiscovery {

	private String name;
	private String caption;
	private String description;
	private List<MeasureDiscovery> measures = new ArrayList<>();
	private List<DimensionDiscovery> dimensions = new ArrayList<>();
	private List<SetDiscovery> sets = new ArrayList<>();
	private List<KpiDiscovery> kpis = new ArrayList<>();
	private List<JsonContextValue> contextValues = new ArrayList<>();
}
