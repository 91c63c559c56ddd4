package com.ixdaro.tech.excel.addin.service.api;

/**
 * Interface for integer context value metadata to enrich {@code ContextValueDescription}
 */
public interface IIntegerContextMetadata extends IAdditionalContextMetadata {

	/**
	 * @return the minimum value
	 */
	Integer minimumValue();

	/**
	 * @return the maximum value
	 */
	Integer maximumValue();
}
