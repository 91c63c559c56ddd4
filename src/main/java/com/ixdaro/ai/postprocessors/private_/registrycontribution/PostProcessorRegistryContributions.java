/*
 * Declares what this module adds to the plugin registry: four post-processor classes, each under
 * its own plugin key, and two context value translators. The translators let the
 * comparing-parameter and final-member context values be read from and written as string
 * properties.
 */
package com.ixdaro.ai.postprocessors.private_.registrycontribution;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValueTranslator;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessor;
import com.ixdaro.ai.postprocessors.private_.AbsoluteContribution;
import com.ixdaro.ai.postprocessors.private_.ParentValue;
import com.ixdaro.ai.postprocessors.private_.RelativeContribution;
import com.ixdaro.ai.postprocessors.private_.SiblingValue;
import com.ixdaro.ai.postprocessors.private_.contextservice.comparingparameter.ComparingParameterTranslator;
import com.ixdaro.ai.postprocessors.private_.contextservice.finalmember.FinalMemberTranslator;
import com.ixdaro.tech.core.avinternal.contributions.IExtendedPluginValueContribution;
import com.ixdaro.tech.core.avinternal.contributions.IPluginValueContribution;
import com.ixdaro.tech.core.avinternal.contributions.IRegistryContributor;
import com.ixdaro.tech.core.internal.contributions.impl.ExtendedPluginValueContribution;
import com.ixdaro.tech.core.internal.contributions.impl.PluginValueContribution;

import java.util.Set;

/**
 * Registry contribution for the post-processors and the context value translators of this
 * module.
 */
public class PostProcessorRegistryContributions implements IRegistryContributor {

  @Override
  public Set<IExtendedPluginValueContribution> getExtendedPluginValueContributions() {
    // Set.of rejects equal elements with an IllegalArgumentException and returns an immutable set,
    // so the four entries must stay distinct. SiblingValue is registered under MEMBER_FILTERING, a
    // key not derived from its class name.
    return Set.of(
        new ExtendedPluginValueContribution(
            IPostProcessor.class, SiblingValue.class, "", "MEMBER_FILTERING"),
        new ExtendedPluginValueContribution(
            IPostProcessor.class, ParentValue.class, "", "PARENT_VALUE"),
        new ExtendedPluginValueContribution(
            IPostProcessor.class, RelativeContribution.class, "", "RELATIVE_CONTRIBUTION"),
        new ExtendedPluginValueContribution(
            IPostProcessor.class, AbsoluteContribution.class, "", "ABSOLUTE_CONTRIBUTION"));
  }

  @Override
  public Set<IPluginValueContribution> getPluginValueContributions() {
    // These entries give only the interface and the class, with no plugin key. Each translator
    // defines its own property key through its key() method.
    return Set.of(
        new PluginValueContribution(IContextValueTranslator.class, ComparingParameterTranslator.class),
        new PluginValueContribution(IContextValueTranslator.class, FinalMemberTranslator.class));
  }
}
