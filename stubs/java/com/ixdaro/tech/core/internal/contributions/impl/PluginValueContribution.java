// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.tech.core.internal.contributions.impl;

import com.ixdaro.tech.core.avinternal.contributions.IPluginValueContribution;

public record PluginValueContribution(Class<?> pluginInterface, Class<?> implementationClass)
		implements IPluginValueContribution {}
