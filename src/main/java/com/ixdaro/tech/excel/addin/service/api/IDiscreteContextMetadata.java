package com.ixdaro.tech.excel.addin.service.api;

import java.util.List;

/**
 * Interface for discrete context value metadata to enrich {@code ContextValueDescription}
 */
public interface IDiscreteContextMetadata extends IAdditionalContextMetadata {

	/**
	 * @param pivotId  id of the pivot
	 * @return list of available values of a discrete context value
	 */
	List<String> availableValues(String pivotId);
}
