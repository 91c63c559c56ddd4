package com.ixdaro.tech.excel.addin.service.api;

/**
 * Interface for boolean context value metadata to enrich {@code ContextValueDescription}
 */
public interface IBooleanContextMetadata extends IAdditionalContextMetadata {
	// No additional methods
}
