// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.tech.core.api.properties;

/** The host's system properties. */
public enum IxdaRoProperty {

	/** Path of the licence file, or the licence as base64 data. */
	LICENSE_SYSTEM_PROPERTY("ixdaro.license");

	private final String key;

	IxdaRoProperty(final String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
