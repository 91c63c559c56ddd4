package com.ixdaro.atoti.ai.core.private_.graphql.autoexplain;

import com.ixdaro.atoti.server.base.private_.pivot.graphql.query.cube.CubeGlobalIdentifier;

import org.springframework.graphql.data.method.annotation.SchemaMapping;
import org.springframework.stereotype.Controller;

/**
 * Controller for {@code Cube} GraphQL Atoti type.
 */
@Controller
@SchemaMapping(typeName = "Cube")
final class CubeController {
  /**
   * Returns an {@link AutoExplainGlobalIdentifier} identifying the Auto-Explain Root Contributors
   * service for the given cube.
   */
  @SchemaMapping
  AutoExplainGlobalIdentifier autoExplain(CubeGlobalIdentifier identifier) {
    // This only builds an identifier and reads no configuration, so every cube exposes the field.
    return new AutoExplainGlobalIdentifier(identifier);
  }
}
