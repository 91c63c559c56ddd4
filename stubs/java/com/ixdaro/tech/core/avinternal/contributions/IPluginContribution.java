// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.tech.core.avinternal.contributions;

/** Declares a plugin interface. */
public interface IPluginContribution {

	Class<?> pluginInterface();
}
