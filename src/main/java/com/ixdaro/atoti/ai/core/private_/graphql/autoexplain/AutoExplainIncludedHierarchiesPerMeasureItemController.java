/*
 * Resolves the fields of the AutoExplainIncludedHierarchiesPerMeasureItem GraphQL type from its
 * identifier. The measure field is rebuilt from the identifier alone. The hierarchies field reads
 * the cube's current Auto-Explain configuration through the shared service and looks up the
 * identifier's measure in the included map.
 */
package com.ixdaro.atoti.ai.core.private_.graphql.autoexplain;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.atoti.server.base.private_.pivot.graphql.query.NodeController;
import com.ixdaro.atoti.server.base.private_.pivot.graphql.query.hierarchy.HierarchyGlobalIdentifier;
import com.ixdaro.atoti.server.base.private_.pivot.graphql.query.measure.MeasureGlobalIdentifier;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.springframework.graphql.data.method.annotation.SchemaMapping;
import org.springframework.stereotype.Controller;

/**
 * Controller for {@code AutoExplainIncludedHierarchiesPerMeasureItem} GraphQL type.
 */
@Controller
@SchemaMapping(typeName = "AutoExplainIncludedHierarchiesPerMeasureItem")
@RequiredArgsConstructor
final class AutoExplainIncludedHierarchiesPerMeasureItemController
    implements NodeController<AutoExplainIncludedHierarchiesPerMeasureItemGlobalIdentifier> {
  private final AutoExplainConfigurationService configurationService;

  /**
   * Returns the hierarchies included in the Auto-Explain Root Contributors service for the
   * identified measure.
   */
  @SchemaMapping
  Stream<HierarchyGlobalIdentifier> hierarchies(
      AutoExplainIncludedHierarchiesPerMeasureItemGlobalIdentifier identifier) {

    AutoExplainGlobalIdentifier autoExplainIdentifier = identifier.autoExplainIdentifier();
    // The configuration is read again on every resolution; when the included map is null, null is
    // passed on instead of calling get, and a measure with no entry also yields null from get.
    Map<String, List<HierarchyIdentifier>> perMeasure =
        this.configurationService.read(autoExplainIdentifier).getIncludedMeasureHierarchyIdentifiers();
    // Hierarchies are qualified with the cube taken from the Auto-Explain identifier, so they
    // refer to the same cube whose configuration was just read.
    return AutoExplainConfigurationService.toHierarchyGlobalIdentifiers(
        autoExplainIdentifier.cubeIdentifier(),
        perMeasure == null ? null : perMeasure.get(identifier.measureName()));
  }

  /**
   * Needs no configuration read: the measure identifier is built from the item's cube and measure
   * name.
   */
  @SchemaMapping
  MeasureGlobalIdentifier measure(
      AutoExplainIncludedHierarchiesPerMeasureItemGlobalIdentifier identifier) {
    return identifier.measureGlobalIdentifier();
  }
}
