// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.server.json.api.discovery;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** A hierarchy of a dimension, with its levels. */
public class HierarchyDiscovery {

	private String name;
	private String caption;
	private String description;
	private boolean visible;
	private boolean virtual;
	private List<LevelDiscovery> levels = new ArrayList<>();

	public HierarchyDiscovery() {}

	public HierarchyDiscovery(
			final String name,
			final String caption,
			final String description,
			final boolean visible,
			final boolean virtual,
			final List<LevelDiscovery> levels) {
		this.name = name;
		this.caption = caption;
		this.description = description;
		this.visible = visible;
		this.virtual = virtual;
		this.levels = levels;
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

	public boolean isVisible() {
		return this.visible;
	}

	public void setVisible(final boolean visible) {
		this.visible = visible;
	}

	public boolean isVirtual() {
		return this.virtual;
	}

	public void setVirtual(final boolean virtual) {
		this.virtual = virtual;
	}

	public List<LevelDiscovery> getLevels() {
		return this.levels;
	}

	public void setLevels(final List<LevelDiscovery> levels) {
		this.levels = levels;
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof HierarchyDiscovery other
				&& this.visible == other.visible
				&& this.virtual == other.virtual
				&& Objects.equals(this.name, other.name)
				&& Objects.equals(this.caption, other.caption)
				&& Objects.equals(this.description, other.description)
				&& Objects.equals(this.levels, other.levels);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.name, this.caption, this.description, this.visible, this.virtual, this.levels);
	}

	@Override
	public String toString() {
		return "HierarchyDiscovery[name=" + this.name + ", levels=" + this.levels + "]";
	}
}
