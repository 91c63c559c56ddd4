package com.ixdaro.tech.excel.addin.service.api;

/**
 * Interface for double context value metadata to enrich {@code ContextValueDescription}
 */
public interface IDoubleContextMetadata extends IAdditionalContextMetadata {

	/**
	 * @return the minimum value
	 */
	Double minimumValue();

	/**
	 * @return the maximum value
	 */
	Double maximumValue();

	/**
	 * @return the slider bar increment to use
	 */
	Double increments();
}
