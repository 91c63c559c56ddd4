// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.tech.core.avinternal.contributions;

/** Contributes an implementation class to a plugin under a key; it is created with arguments. */
public interface IExtendedPluginValueContribution {

	Class<?> pluginInterface();

	Class<?> implementationClass();

	String description();

	String key();
}
