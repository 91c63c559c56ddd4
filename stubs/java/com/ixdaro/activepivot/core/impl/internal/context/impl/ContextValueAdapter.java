// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.impl.internal.context.impl;

import com.ixdaro.activepivot.core.intf.api.contextvalues.ContextValueTranslationException;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValueTranslator;
import com.ixdaro.tech.core.api.registry.Registry;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Reads and writes context values through a set of translators. */
public class ContextValueAdapter {

	private final Collection<IContextValueTranslator<?>> translators;

	public ContextValueAdapter(final Collection<? extends IContextValueTranslator<?>> translators) {
		this.translators = List.copyOf(translators);
	}

	/** An adapter over the translators registered in the registry. */
	public static ContextValueAdapter createFromRegistry() {
		final Collection<IContextValueTranslator<?>> translators =
				Registry.getPlugin(IContextValueTranslator.class).values();
		return new ContextValueAdapter(translators);
	}

	/** The context values found in the properties, one a translator that finds its own. */
	public List<IContextValue> decode(final Map<String, String> properties) throws ContextValueTranslationException {
		final List<IContextValue> contextValues = new ArrayList<>();
		for (final IContextValueTranslator<?> translator : translators) {
			final IContextValue contextValue = translator.decode(properties);
			if (contextValue != null) {
				contextValues.add(contextValue);
			}
		}
		return contextValues;
	}

	/** The context interfaces the translators read. */
	public Set<Class<? extends IContextValue>> getSupportedInterfaces() {
		final Set<Class<? extends IContextValue>> interfaces = new LinkedHashSet<>();
		for (final IContextValueTranslator<?> translator : translators) {
			interfaces.add(translator.getContextInterface());
		}
		return interfaces;
	}
}
