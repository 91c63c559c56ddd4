package com.ixdaro.tech.excel.addin.service.private_.service;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValueTranslator;

/**
 * The decorator comes with each call, so one creator can serve different decorators. Pass
 * IDENTITY_DECORATOR when nothing should be added.
 */
public interface IContextValueDescriptionCreator {
	/**
	 * Creates the {@link ContextValueDescription} object wrapping a {@link IContextValueTranslator} and a {@link IContextValue}
	 *
	 * @param translator           the translator of our context value
	 * @param contextValue         the context value exposed
	 * @param decorator            the decorator of {@link ContextValueDescription}
	 */
	ContextValueDescription create(
			IContextValueTranslator<?> translator,
			IContextValue contextValue,
			IContextValueDecorator decorator
	);
}
