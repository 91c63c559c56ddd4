// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.server.impl.private_.builder.discovery.impl;

import com.ixdaro.activepivot.server.json.api.discovery.JsonDiscovery;
import com.ixdaro.example.engine.Discovery;

/** Builds the discovery of the server. */
public class JsonDiscoveryBuilder {

	public JsonDiscoveryBuilder() {}

	/** @return what the server exposes */
	public JsonDiscovery build() {
		return Discovery.server();
	}
}
