// Example host's cube engine (stand-in for the host server's built-in registry contributions).
package com.ixdaro.example.engine;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValueTranslator;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessor;
import com.ixdaro.tech.core.api.security.ISecurityFacade;
import com.ixdaro.tech.core.avinternal.contributions.IExtendedPluginValueContribution;
import com.ixdaro.tech.core.avinternal.contributions.IPluginValueContribution;
import com.ixdaro.tech.core.avinternal.contributions.IRegistryContributor;
import com.ixdaro.tech.core.internal.contributions.impl.ExtendedPluginValueContribution;
import com.ixdaro.tech.core.internal.contributions.impl.PluginValueContribution;
import com.ixdaro.web.spring.api.security.SpringSecurityFacade;

import java.util.Set;

/** The host's own plug-ins, which the registry always loads: LEAF_COUNT, the security facade, a context value. */
public final class HostRegistryContributions implements IRegistryContributor {

	@Override
	public Set<IPluginValueContribution> getPluginValueContributions() {
		return Set.of(
				new PluginValueContribution(ISecurityFacade.class, SpringSecurityFacade.class),
				new PluginValueContribution(IContextValueTranslator.class, QueriesTimeLimit.Translator.class));
	}

	@Override
	public Set<IExtendedPluginValueContribution> getExtendedPluginValueContributions() {
		return Set.of(new ExtendedPluginValueContribution(
				IPostProcessor.class, LeafCountPostProcessor.class, "", LeafCountPostProcessor.PLUGIN_KEY));
	}
}
