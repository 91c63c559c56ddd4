/*
 * Exposes a POST endpoint that takes auto-explain parameters and passes them to the orchestrator
 * service. It returns the service output as JSON for the UI or as a Markdown report. Each request
 * runs inside an observation that carries the cube name as a span attribute and as a metric tag,
 * and records its duration. Context-value translation failures become 400 responses, while query
 * exceptions are declared and passed on to the caller.
 */
package com.ixdaro.ai.autoexplain.private_.rest;

import com.ixdaro.activepivot.core.intf.api.contextvalues.ContextValueTranslationException;
import com.ixdaro.ai.autoexplain.private_.service.impl.AutoExplainOrchestratorService;
import com.ixdaro.ai.autoexplain.private_.service.utils.LoggerUtils;
import com.ixdaro.ai.common.private_.observability.AiMetricConstants;
import com.ixdaro.ai.common.private_.observability.AiSpanConstants;
import com.ixdaro.tech.core.api.annotations.AtotiRestController;
import com.ixdaro.tech.core.api.query.QueryException;
import com.ixdaro.tech.core.internal.observability.Observability;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * {@link AtotiRestController REST controller} that endpoints the auto-explain service.
 */
@AtotiRestController(
    namespace = "/ixdaro/ai/autoexplain",
    versions = AutoExplainController.VERSION)
@RestController
@RequestMapping(AutoExplainController.AUTOEXPLAIN_CONTROLLER)
@Tag(
    name = AutoExplainController.OPENAPI_TAG,
    description = "Endpoints for Atoti Auto-Explain, which explains how a measure varies between two"
        + " members by attributing the variation to the hierarchies that drive it.")
@RequiredArgsConstructor
public class AutoExplainController {

  /**
   * OpenAPI tag for the Auto-Explain endpoint.
   */
  public static final String OPENAPI_TAG = "Auto-Explain";

  /**
   * REST controller version.
   */
  public static final String VERSION = "1";

  /**
   * Endpoint automatically built based on namespace and version.
   */
  public static final String AUTOEXPLAIN_CONTROLLER = "/ixdaro/ai/autoexplain/rest/v" + VERSION;

  /**
   * Injected through the Lombok-generated constructor, and does all the computation for a request.
   */
  private final AutoExplainOrchestratorService autoExplainOrchestratorService;

  /**
   * Returns the explanation of the variation between two members of a cube.
   *
   * @param jsonAutoExplainParameters the input parameters to run auto-explain with
   */
  @Operation(operationId = "autoExplain")
  @PostMapping
  public ResponseEntity<Object> autoExplain(
      @RequestBody final JsonAutoExplainParameters jsonAutoExplainParameters)
      throws QueryException {
    // Logs through a supplier, so the parameters' string form is only built when debug logging is
    // on.
    LoggerUtils.LOGGER_AUTOEXPLAIN.atDebug()
        .log(() -> "Received Auto-explain request with parameters: " + jsonAutoExplainParameters.toString());

    final String cubeName = jsonAutoExplainParameters.cubeName();
    // The cube name is read once and used as both span attribute and metric tag, so requests can
    // be grouped per cube.
    return Observability.observed("ai.autoexplain.request")
        .attr(AiSpanConstants.ATTR_CUBE_NAME, cubeName)
        .duration()
        .tag(AiMetricConstants.TAG_KEY_CUBE_NAME, cubeName)
        .call(() -> performAutoExplain(jsonAutoExplainParameters));
  }

  private ResponseEntity<Object> performAutoExplain(
      final JsonAutoExplainParameters jsonAutoExplainParameters) throws QueryException {
    Object body;
    try {
      // Only the output part of the processing result becomes the response body.
      body = autoExplainOrchestratorService.process(jsonAutoExplainParameters).output();
    } catch (ContextValueTranslationException e) {
      // Maps a context-value translation failure to HTTP 400 with its message and keeps it as the
      // cause. No other exception is caught here.
      throw new ResponseStatusException(HttpStatus.BAD_REQUEST, e.getMessage(), e);
    }

    // The uiPage flag picks the body format: true yields JSON for the UI page, false yields the
    // Markdown report.
    final MediaType contentType =
        jsonAutoExplainParameters.uiPage()
            ? MediaType.APPLICATION_JSON
            : MediaType.TEXT_MARKDOWN;

    // Answers with status 200 whenever processing returns; errors reach the client only as
    // exceptions.
    return ResponseEntity
        .ok()
        .contentType(contentType)
        .body(body);
  }
}
