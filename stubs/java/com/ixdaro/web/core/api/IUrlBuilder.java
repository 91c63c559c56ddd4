// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.web.core.api;

/** Builds the server's URLs. */
public interface IUrlBuilder {

	/** The URL pattern of {@code path} on this server. */
	static String url(final String path) {
		return path;
	}
}
