// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.server.json.api.discovery;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** What the server exposes: here the catalog of the context values it accepts. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class JsonDiscovery {

	private List<ContextValueDiscovery> contextValues = new ArrayList<>();
}
