/*
 * Contributes one plugin value to the registry, which binds the AiPlugin class under the Plugin
 * type so that the registry can find the plugin.
 */
package com.ixdaro.atoti.ai.core.private_;

import com.ixdaro.atoti.ai.core.internal.AiPlugin;
import com.ixdaro.atoti.application.internal.plugins.Plugin;
import com.ixdaro.tech.core.avinternal.contributions.IPluginValueContribution;
import com.ixdaro.tech.core.avinternal.contributions.IRegistryContributor;
import com.ixdaro.tech.core.internal.contributions.impl.PluginValueContribution;

import java.util.Set;

/** Pivot registry contributions for Atoti AI plugin. */
public class RegistryContributions implements IRegistryContributor {

  @Override
  public Set<IPluginValueContribution> getPluginValueContributions() {
    // Set.of returns an immutable one-element set.
    return Set.of(new PluginValueContribution(Plugin.class, AiPlugin.class));
  }
}
