// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.server.json.api.discovery;

import java.util.Objects;

/** A level of a hierarchy. */
public class LevelDiscovery {

	private String name;
	private String caption;
	private String description;

	public LevelDiscovery() {}

	public LevelDiscovery(final String name, final String caption, final String description) {
		this.name = name;
		this.caption = caption;
		this.description = description;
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

	@Override
	public boolean equals(final Object o) {
		return o instanceof LevelDiscovery other
				&& Objects.equals(this.name, other.name)
				&& Objects.equals(this.caption, other.caption)
				&& Objects.equals(this.description, other.description);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.name, this.caption, this.description);
	}

	@Override
	public String toString() {
		return "LevelDiscovery[name=" + this.name + "]";
	}
}
