// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.server.json.api.discovery;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A dimension of a cube, with its hierarchies. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DimensionDiscovery {

	private String name;
	private String caption;
	private String description;
	private boolean visible;
	private List<HierarchyDiscovery> hierarchies = new ArrayList<>();
}
