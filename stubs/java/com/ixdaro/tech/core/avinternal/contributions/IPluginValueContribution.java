// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.tech.core.avinternal.contributions;

/** Contributes a value, created from its no-argument constructor, to a plugin. */
public interface IPluginValueContribution {

	Class<?> pluginInterface();

	Class<?> implementationClass();
}
