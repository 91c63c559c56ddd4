/*
 * Handles the create mutation for excluded hierarchies. It builds the item identifier from the
 * input's cube and measure name, passes that identifier and the input hierarchy set to the shared
 * service, and returns an output that wraps the same identifier.
 */
package com.ixdaro.atoti.ai.core.private_.graphql.autoexplain;

import lombok.RequiredArgsConstructor;

import org.springframework.graphql.data.method.annotation.Argument;
import org.springframework.graphql.data.method.annotation.MutationMapping;
import org.springframework.stereotype.Controller;

/**
 * Controller for the {@code createAutoExplainExcludedHierarchiesPerMeasureItem} GraphQL mutation.
 */
@Controller
@RequiredArgsConstructor
final class CreateAutoExplainExcludedHierarchiesPerMeasureItemController {
  private final AutoExplainConfigurationService configurationService;

  @MutationMapping
  CreateAutoExplainExcludedHierarchiesPerMeasureItemOutput
      createAutoExplainExcludedHierarchiesPerMeasureItem(
          @Argument("input")
          CreateAutoExplainExcludedHierarchiesPerMeasureItemInput input) {

    AutoExplainExcludedHierarchiesPerMeasureItemGlobalIdentifier itemIdentifier =
        input.autoExplainExcludedHierarchiesPerMeasureItemGlobalIdentifier();
    // The identifier, not the input, is sent to the service; it carries the cube, the measure and
    // the per-measure kind the service needs.
    this.configurationService.putMeasureHierarchies(
        itemIdentifier, input.hierarchyIdentifiers());
    // No configuration is read back here; the fields of the returned item are resolved afterwards
    // by the schema mappings of its type.
    return new CreateAutoExplainExcludedHierarchiesPerMeasureItemOutput(itemIdentifier);
  }
}
