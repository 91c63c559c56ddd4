// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.server.json.api.discovery;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** A dimension of a cube, with its hierarchies. */
public class DimensionDiscovery {

	private String name;
	private String caption;
	private String description;
	private boolean visible;
	private List<HierarchyDiscovery> hierarchies = new ArrayList<>();

	public DimensionDiscovery() {}

	public DimensionDiscovery(
			final String name,
			final String caption,
			final String description,
			final boolean visible,
			final List<HierarchyDiscovery> hierarchies) {
		this.name = name;
		this.caption = caption;
		this.description = description;
		this.visible = visible;
		this.hierarchies = hierarchies;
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

	public List<HierarchyDiscovery> getHierarchies() {
		return this.hierarchies;
	}

	public void setHierarchies(final List<HierarchyDiscovery> hierarchies) {
		this.hierarchies = hierarchies;
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof DimensionDiscovery other
				&& this.visible == other.visible
				&& Objects.equals(this.name, other.name)
				&& Objects.equals(this.caption, other.caption)
				&& Objects.equals(this.description, other.description)
				&& Objects.equals(this.hierarchies, other.hierarchies);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.name, this.caption, this.description, this.visible, this.hierarchies);
	}

	@Override
	public String toString() {
		return "DimensionDiscovery[name=" + this.name + ", hierarchies=" + this.hierarchies + "]";
	}
}
