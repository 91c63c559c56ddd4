/*
 * Exposes reading and writing of a pivot's context values over REST, for API versions 10 and 9, by
 * delegating to `ContextValueMetadataService`. Reads pass straight through. Writes return false
 * for a missing body; otherwise they forward the map and turn a checked failure into an unchecked
 * one.
 */
package com.ixdaro.tech.excel.addin.service.internal.service;

import com.ixdaro.tech.core.api.annotations.AtotiRestController;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.annotations.JsonRestController;
import com.ixdaro.tech.excel.addin.service.private_.service.ContextValueDescription;
import com.ixdaro.tech.excel.addin.service.private_.service.ISpreadsheetRestService;

import io.swagger.v3.oas.annotations.Hidden;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;

import org.springframework.web.bind.annotation.RestController;

/** The Spreadsheet REST service. */
@Hidden
@RestController
@AllArgsConstructor
@JsonRestController
@AtotiRestController(namespace = "/ixdaro/pivot", versions = {"10", "9"})
public class SpreadsheetRestServiceController implements ISpreadsheetRestService {

	/**  Service to retrieve and set contexts values */
	private final ContextValueMetadataService metadataService;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<ContextValueDescription> getContextValues(String pivot) {
		return metadataService.getContextValues(pivot);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean setContextValues(String pivot, Map<String, String> contextValues) {
		// A null body returns false without calling the service. An empty map is still forwarded.
		if (contextValues == null) {
			return false;
		}
		try {
			return metadataService.applyContext(pivot, contextValues);
		} catch (IxdaRoException e) {
			// Wrapping the checked exception keeps its cause and adds the pivot ID to the message.
			throw new IxdaRoRuntimeException("Setting the context values failed for " + pivot, e);
		}
	}
}
