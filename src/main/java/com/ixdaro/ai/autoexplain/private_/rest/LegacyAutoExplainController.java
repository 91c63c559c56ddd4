package com.ixdaro.ai.autoexplain.private_.rest;

import com.ixdaro.tech.core.api.annotations.AtotiRestController;
import com.ixdaro.tech.core.api.query.QueryException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Deprecated REST controller version of {@link AutoExplainController}.
 */
@Deprecated(since = "6.2")
@AtotiRestController(
    namespace = "/ixdaro/ai",
    versions = LegacyAutoExplainController.VERSION,
    revision = 2)
@RestController
@RequestMapping(LegacyAutoExplainController.LEGACY_AUTOEXPLAIN_CONTROLLER)
@Tag(name = AutoExplainController.OPENAPI_TAG)
@RequiredArgsConstructor
public class LegacyAutoExplainController {

  /**
   * REST controller version.
   */
  public static final String VERSION = "2";

  /**
   * Endpoint automatically built based on namespace and version.
   */
  public static final String LEGACY_AUTOEXPLAIN_CONTROLLER =
      "/ixdaro/ai/rest/v" + VERSION + "/autoexplain";

  /**
   * Delegates to the current controller bean, so both paths share its observation, error mapping
   * and content-type rules.
   */
  private final AutoExplainController autoExplainController;

  /**
   * Returns the explanation of the variation between two members of a cube.
   *
   * @param jsonAutoExplainParameters the input parameters to run auto-explain with
   */
  @Deprecated(since = "6.2")
  @Operation(operationId = "autoExplainLegacy")
  @PostMapping
  public ResponseEntity<Object> autoExplain(
      @RequestBody final JsonAutoExplainParameters jsonAutoExplainParameters)
      throws QueryException {
    // Same request body and response as the current endpoint; only the path differs. Any change to
    // the parameters or output therefore affects both endpoints.
    return autoExplainController.autoExplain(jsonAutoExplainParameters);
  }
}
