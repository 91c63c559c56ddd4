// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.tech.core.internal.contributions.impl;

import com.ixdaro.tech.core.avinternal.contributions.IExtendedPluginValueContribution;

public record ExtendedPluginValueContribution(
		Class<?> pluginInterface, Class<?> implementationClass, String description, String key)
		implements IExtendedPluginValueContribution {}
