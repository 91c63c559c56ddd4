// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.server.json.api.discovery;

import java.util.Objects;

/** A measure of a cube. */
public class MeasureDiscovery {

	private String name;
	private String caption;
	private String description;
	private String folder;
	private boolean visible;

	public MeasureDiscovery() {}

	public MeasureDiscovery(
			final String name,
			final String caption,
			final String description,
			final String folder,
			final boolean visible) {
		this.name = name;
		this.caption = caption;
		this.description = description;
		this.folder = folder;
		this.visible = visible;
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

	/** @return the folder of the measure, null or empty when it has none */
	public String getFolder() {
		return this.folder;
	}

	public void setFolder(final String folder) {
		this.folder = folder;
	}

	public boolean isVisible() {
		return this.visible;
	}

	public void setVisible(final boolean visible) {
		this.visible = visible;
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof MeasureDiscovery other
				&& this.visible == other.visible
				&& Objects.equals(this.name, other.name)
				&& Objects.equals(this.caption, other.caption)
				&& Objects.equals(this.description, other.description)
				&& Objects.equals(this.folder, other.folder);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.name, this.caption, this.description, this.folder, this.visible);
	}

	@Override
	public String toString() {
		return "MeasureDiscovery[name=" + this.name + ", folder=" + this.folder + ", visible=" + this.visible + "]";
	}
}
