// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.server.json.api.discovery;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** What the server exposes: here the catalog of the context values it accepts. */
public class JsonDiscovery {

	private List<ContextValueDiscovery> contextValues = new ArrayList<>();

	public JsonDiscovery() {}

	public JsonDiscovery(final List<ContextValueDiscovery> contextValues) {
		this.contextValues = contextValues;
	}

	/** @return the context values the server accepts */
	public List<ContextValueDiscovery> getContextValues() {
		return this.contextValues;
	}

	public void setContextValues(final List<ContextValueDiscovery> contextValues) {
		this.contextValues = contextValues;
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof JsonDiscovery other && Objects.equals(this.contextValues, other.contextValues);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(this.contextValues);
	}

	@Override
	public String toString() {
		return "JsonDiscovery[contextValues=" + this.contextValues + "]";
	}
}
