package com.ixdaro.tech.excel.addin.service.private_.service;

import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * v9 and v10 paths map to the same methods, so any change affects both API versions.
 * SPREADSHEET_SUFFIX must stay the common tail of these paths. The pivot parameter is required, so
 * Spring rejects requests without it.
 */
@RequestMapping({
		"/ixdaro/pivot/rest/v10/cube/spreadsheet",
		"/ixdaro/pivot/rest/v9/cube/spreadsheet"
})
public interface ISpreadsheetRestService {

	/** Suffix for REST requests for v9/10 of this REST API */
	String SPREADSHEET_SUFFIX = "/cube/spreadsheet";

	/** Path of method to get/set the context values of a pivot */
	String CONTEXT_VALUE_PATH = "/contextvalues";

	/** Param of the pivot ID to get/set context values */
	String PIVOT_ID_PARAM = "pivot";

	/**
	 * Retrieves {@link ContextValueDescription}.
	 *
	 * @param pivotId The pivot ID.
	 *
	 * @return Context value descriptions.
	 */
	@GetMapping(CONTEXT_VALUE_PATH)
	List<ContextValueDescription> getContextValues(@RequestParam(PIVOT_ID_PARAM) String pivotId);

	/**
	 * Sets the new context values map to the pivot.
	 *
	 * @param pivotId          The pivot ID.
	 * @param contextValuesMap Context values map.
	 *
	 * @return the result of setting the context values.
	 */
	@PostMapping(CONTEXT_VALUE_PATH)
	boolean setContextValues(
			@RequestParam(PIVOT_ID_PARAM) String pivotId,
			@RequestBody(required = false) Map<String, String> contextValuesMap
	);
}
