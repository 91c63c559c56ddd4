// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.intf.api.contextvalues;

import java.util.Map;

/**
 * Reads a context value from flat string properties and writes it back.
 *
 * @param <V> the context value
 */
public interface IContextValueTranslator<V extends IContextValue> {

	String key();

	Class<V> getContextInterface();

	V decode(Map<String, String> properties) throws ContextValueTranslationException;

	void encode(V contextValue, Map<String, String> properties) throws ContextValueTranslationException;

	/** The property keys this translator reads, each with its validation pattern. */
	Map<String, String> getAvailableProperties();

	Map<String, String> getAvailablePropertiesDescription();

	Map<String, String> getAvailablePropertiesCategory();
}
