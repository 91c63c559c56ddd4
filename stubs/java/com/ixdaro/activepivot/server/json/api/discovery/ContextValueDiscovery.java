// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.server.json.api.discovery;

import java.util.Objects;

/**
 * A context value the server accepts: its name (a {@code $...$} part stands for any name) and the
 * type of its value ({@code BOOL}, {@code INTEGER}, {@code LONG}, {@code DOUBLE}, {@code STRING} or
 * {@code ENUM(a,b,...)}).
 */
public class ContextValueDiscovery {

	private String name;
	private String type;

	public ContextValueDiscovery() {}

	public ContextValueDiscovery(final String name, final String type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return this.name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getType() {
		return this.type;
	}

	public void setType(final String type) {
		this.type = type;
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof ContextValueDiscovery other
				&& Objects.equals(this.name, other.name)
				&& Objects.equals(this.type, other.type);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.name, this.type);
	}

	@Override
	public String toString() {
		return "ContextValueDiscovery[name=" + this.name + ", type=" + this.type + "]";
	}
}
