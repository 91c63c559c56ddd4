package com.ixdaro.tech.excel.addin.service.private_.service;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValueTranslator;

/**
 * Implementations override decorate only to add fields. IDENTITY_DECORATOR keeps the default
 * no-op, so callers pass it instead of null.
 */
public interface IContextValueDecorator {

	/**
	 * The identity decorator to avoid using <code>null</code>.
	 */
	IContextValueDecorator IDENTITY_DECORATOR = new IContextValueDecorator() {
	};

	/**
	 * A method that will allow to decorate the context values api responses
	 *
	 * @param translator             the translator of our context value
	 * @param propertyKey            the key of our property
	 * @param contextValueDescription the object to decorate
	 */
	default void decorate(
			final IContextValueTranslator<?> translator,
			final String propertyKey,
			final ContextValueDescription contextValueDescription
	) {
		// do nothing in the default impl.
	}

}
