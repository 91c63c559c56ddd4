package com.ixdaro.ai.chat.private_.toolbox.components;

import java.util.List;
import java.util.Objects;

import tools.jackson.databind.JsonNode;

/**
 * Contract of a tool invocation sent to the frontend.
 *
 * @param name       the tool name
 * @param parameters a tool parameters
 */
public record AgUiTool(String name, String description, ToolParameters parameters) {

  /**
   * Create a tool object.
   *
   * @param name The name of the tool
   */
  public AgUiTool {
    // Only the name is checked here. Description and parameters may be null, and so may every
    // ToolParameters component.
    Objects.requireNonNull(name, "name cannot be null");
  }

  /**
   * Contract for the tool parameters specified in {@link AgUiTool}.
   *
   * @param type                 The type of the parameters.
   * @param description          The description of the parameters. Optional.
   * @param properties           The properties of the parameters aka the parameters itselfs.
   * @param required             The list of required properties.
   * @param definitions          The definitions of the properties. Optional.
   * @param anyOf                The list of any of required properties.  Optional.
   * @param additionalProperties Indicates if optional parameter can be added to parameters.  Optional.
   * @param $defs                The definitions of the properties but serialized differently.  Optional.
   */
  public record ToolParameters(
      String type,
      String description,
      JsonNode properties,
      List<String> required,
      JsonNode definitions,
      List<JsonNode> anyOf,
      Boolean additionalProperties,
      JsonNode $defs
  ) {

  }
}
