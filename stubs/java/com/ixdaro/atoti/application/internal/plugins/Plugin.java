// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.atoti.application.internal.plugins;

import com.ixdaro.tech.core.api.registry.IPluginValue;

/** A server plugin, found in the registry. */
public interface Plugin extends IPluginValue {

	String getName();

	/** Registers the plugin in the registries of the parts it extends. */
	void install();

	/** Undoes {@link #install()}. */
	void uninstall();
}
