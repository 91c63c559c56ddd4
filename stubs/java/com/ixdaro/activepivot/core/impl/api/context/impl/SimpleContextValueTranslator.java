// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.impl.api.context.impl;

import com.ixdaro.activepivot.core.intf.api.contextvalues.ContextValueTranslationException;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValueTranslator;
import java.util.Map;

/**
 * Translates a context value held under a single property: the property's text is parsed into the
 * content the context value is made of, and formatted back.
 *
 * @param <T> the content of the context value
 * @param <V> the context value
 */
public abstract class SimpleContextValueTranslator<T, V extends IContextValue>
		implements IContextValueTranslator<V> {

	protected abstract V createInstance(T content);

	protected abstract T getContent(V instance);

	protected abstract String format(T content);

	protected abstract T parse(String property);

	@Override
	public V decode(final Map<String, String> properties) throws ContextValueTranslationException {
		final String property = properties.get(key());
		if (property == null) {
			return null;
		}
		try {
			return createInstance(parse(property));
		} catch (final RuntimeException e) {
			throw new ContextValueTranslationException(
					"Cannot read the context value " + key() + " from '" + property + "': " + e.getMessage(), e);
		}
	}

	@Override
	public void encode(final V contextValue, final Map<String, String> properties)
			throws ContextValueTranslationException {
		try {
			properties.put(key(), format(getContent(contextValue)));
		} catch (final RuntimeException e) {
			throw new ContextValueTranslationException(
					"Cannot write the context value " + key() + ": " + e.getMessage(), e);
		}
	}

	@Override
	public Map<String, String> getAvailablePropertiesDescription() {
		return Map.of();
	}

	@Override
	public Map<String, String> getAvailablePropertiesCategory() {
		return Map.of();
	}
}
