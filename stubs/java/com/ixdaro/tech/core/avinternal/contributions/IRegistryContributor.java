// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.tech.core.avinternal.contributions;

import java.util.Set;

/** Contributes to the registry; found through {@code META-INF/services}. */
public interface IRegistryContributor {

	default Set<IPluginContribution> getPluginContributions() {
		return Set.of();
	}

	default Set<IPluginValueContribution> getPluginValueContributions() {
		return Set.of();
	}

	default Set<IExtendedPluginValueContribution> getExtendedPluginValueContributions() {
		return Set.of();
	}

	/** Declares {@code pluginInterface} as a plugin. */
	default IPluginContribution basePluginContribution(final Class<?> pluginInterface) {
		return () -> pluginInterface;
	}
}
