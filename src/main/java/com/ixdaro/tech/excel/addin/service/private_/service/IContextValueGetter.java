package com.ixdaro.tech.excel.addin.service.private_.service;

import java.util.List;

/**
 * Read-only; nothing here sets context values on the pivot.
 */
public interface IContextValueGetter {

	/**
	 * Retrieves the context value descriptions for a pivot
	 *
	 * @param pivotId               the ID of the pivot
	 * @return the context value descriptions of the pivot
	 */
	List<ContextValueDescription> getContextValues(String pivotId);
}
