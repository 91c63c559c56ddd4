// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.copper.private_;

import java.util.List;
import java.util.Properties;

/** Writes post-processor properties into a {@link Properties}. */
public class PropertiesCodec {

	/** The property holding the underlying measures, comma separated. */
	public static final String UNDERLYING_MEASURES = "underlyingMeasures";

	private final Properties target;

	public PropertiesCodec(final Properties target) {
		this.target = target;
	}

	public PropertiesCodec write(final String key, final Object value) {
		target.setProperty(key, String.valueOf(value));
		return this;
	}

	public PropertiesCodec writeUnderlyingMeasures(final List<String> measures) {
		return write(UNDERLYING_MEASURES, String.join(",", measures));
	}

	public Properties getTarget() {
		return target;
	}
}
