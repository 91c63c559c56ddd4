/*
 * Declares what the plugin registry needs for the Excel add-in service: a plugin contribution for
 * the IAdditionalContextMetadata interface, and a plugin value that adds
 * ExcelAddInMessageHandlerRegistrar as an implementation of IMessageHandlerRegistrar.
 */
package com.ixdaro.tech.excel.addin.service.private_.annotations;

import com.ixdaro.activepivot.dist.common.impl.internal.messenger.handler.IMessageHandlerRegistrar;
import com.ixdaro.tech.core.avinternal.contributions.IPluginContribution;
import com.ixdaro.tech.core.avinternal.contributions.IPluginValueContribution;
import com.ixdaro.tech.core.avinternal.contributions.IRegistryContributor;
import com.ixdaro.tech.core.internal.contributions.impl.PluginValueContribution;
import com.ixdaro.tech.excel.addin.service.api.IAdditionalContextMetadata;
import com.ixdaro.tech.excel.addin.service.private_.distribution.ExcelAddInMessageHandlerRegistrar;

import java.util.Set;

/**
 * Contributes some components to the Plugin Registry, so that {@link IAdditionalContextMetadata} can
 * be used within the excel addin service.
 */
public class ExcelAddInRegistryContributor implements IRegistryContributor {

  @Override
  public Set<IPluginContribution> getPluginContributions() {
    // Set.of returns an immutable set, and its single entry is built by the basePluginContribution
    // helper from the contributed interface.
    return Set.of(basePluginContribution(IAdditionalContextMetadata.class));
  }

  @Override
  public Set<IPluginValueContribution> getPluginValueContributions() {
    // The registrar class itself, not an instance, is registered under the
    // IMessageHandlerRegistrar type.
    return Set.of(
        new PluginValueContribution(
            IMessageHandlerRegistrar.class, ExcelAddInMessageHandlerRegistrar.class));
  }
}
