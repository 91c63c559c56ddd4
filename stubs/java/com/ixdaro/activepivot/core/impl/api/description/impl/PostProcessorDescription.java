// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.impl.api.description.impl;

import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import java.io.Serializable;
import java.util.Objects;
import java.util.Properties;

/** The description of a post-processed measure: its name, its plugin key and its properties. */
public class PostProcessorDescription implements IMeasureMemberDescription, Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String pluginKey;
	private final Properties properties;

	public PostProcessorDescription(final String name, final String pluginKey, final Properties properties) {
		this.name = name;
		this.pluginKey = pluginKey;
		this.properties = properties;
	}

	@Override
	public String getName() {
		return name;
	}

	public String getPluginKey() {
		return pluginKey;
	}

	public Properties getProperties() {
		return properties;
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof PostProcessorDescription other
				&& Objects.equals(name, other.name)
				&& Objects.equals(pluginKey, other.pluginKey)
				&& Objects.equals(properties, other.properties);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, pluginKey, properties);
	}

	@Override
	public String toString() {
		return "PostProcessorDescription[name=" + name + ", pluginKey=" + pluginKey + ", properties=" + properties + "]";
	}
}
