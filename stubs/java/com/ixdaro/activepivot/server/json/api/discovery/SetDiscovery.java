// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.server.json.api.discovery;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A named set of a cube. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SetDiscovery {

	private String name;
	private String caption;
	private String description;
}
