/*
 * Handles the delete mutation for included hierarchies. It derives the item identifier from the
 * input, asks the shared service to remove that measure's entry, and returns the service's status
 * together with the cube-level Auto-Explain identifier.
 */
package com.ixdaro.atoti.ai.core.private_.graphql.autoexplain;

import com.ixdaro.atoti.server.base.private_.pivot.graphql.mutation.delete.DeleteStatus;

import lombok.RequiredArgsConstructor;

import org.springframework.graphql.data.method.annotation.Argument;
import org.springframework.graphql.data.method.annotation.MutationMapping;
import org.springframework.stereotype.Controller;

/**
 * Controller for the {@code deleteAutoExplainIncludedHierarchiesPerMeasureItem} GraphQL mutation.
 */
@Controller
@RequiredArgsConstructor
final class DeleteAutoExplainIncludedHierarchiesPerMeasureItemController {
  private final AutoExplainConfigurationService configurationService;

  @MutationMapping
  DeleteAutoExplainIncludedHierarchiesPerMeasureItemOutput
      deleteAutoExplainIncludedHierarchiesPerMeasureItem(
          @Argument("input")
          DeleteAutoExplainIncludedHierarchiesPerMeasureItemInput input) {

    AutoExplainIncludedHierarchiesPerMeasureItemGlobalIdentifier itemIdentifier =
        input.autoExplainIncludedHierarchiesPerMeasureItemGlobalIdentifier();
    // The identifier's INCLUDED kind tells the service to remove from the included entries; the
    // returned status is passed on unchanged.
    DeleteStatus deleteStatus = this.configurationService.removeMeasureHierarchies(itemIdentifier);
    // The output points to the cube's Auto-Explain identifier rather than the removed item, so a
    // client can select the remaining configuration from it.
    return new DeleteAutoExplainIncludedHierarchiesPerMeasureItemOutput(
        itemIdentifier.autoExplainIdentifier(), deleteStatus);
  }
}
