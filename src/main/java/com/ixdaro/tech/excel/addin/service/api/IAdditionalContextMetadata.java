package com.ixdaro.tech.excel.addin.service.api;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.tech.core.api.registry.IPluginValue;

/**
 * Interface for additional context value metadata to enrich {@code ContextValueDescription}
 */
public interface IAdditionalContextMetadata extends IPluginValue {

	/**
	 * @param pivotId pivot identifier
	 * @return the defaultValue of the additional context
	 */
	String defaultValue(String pivotId);

	/**
	 * @param propertyKey the context value property key
	 * @param context the {@link IContextValue} from which the {@link String} is extracted
	 * @return the {@link String} extracted from the {@code context} for the property {@code propertyKey}
	 */
	String getStringValue(String propertyKey, IContextValue context);
}
