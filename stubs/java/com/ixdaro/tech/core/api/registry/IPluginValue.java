// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.tech.core.api.registry;

/** A value of a plugin, found in the registry under its key. */
public interface IPluginValue {

	Object key();

	String description();
}
