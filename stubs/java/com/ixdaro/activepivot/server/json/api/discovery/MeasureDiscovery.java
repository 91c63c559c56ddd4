// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.server.json.api.discovery;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A measure of a cube. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MeasureDiscovery {

	private String name;
	private String caption;
	private String description;
	private String folder;
	private boolean visible;
}
