/*
 * Resolves the fields of one excluded-hierarchies-per-measure item: the measure it refers to and
 * the hierarchies excluded for that measure. The item identifier carries only the parent
 * AutoExplain identifier and the measure name, so the hierarchy list is looked up again in the
 * stored configuration on each request.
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

import org.jspecify.annotations.Nullable;
import org.springframework.graphql.data.method.annotation.SchemaMapping;
import org.springframework.stereotype.Controller;

@Controller
@SchemaMapping(typeName = "AutoExplainExcludedHierarchiesPerMeasureItem")
@RequiredArgsConstructor
final class AutoExplainExcludedHierarchiesPerMeasureItemController
    implements NodeController<AutoExplainExcludedHierarchiesPerMeasureItemGlobalIdentifier> {
  private final AutoExplainConfigurationService configurationService;

  @SchemaMapping
  Stream<HierarchyGlobalIdentifier> hierarchies(
      AutoExplainExcludedHierarchiesPerMeasureItemGlobalIdentifier identifier) {
    AutoExplainGlobalIdentifier autoExplainIdentifier = identifier.autoExplainIdentifier();
    // A missing map and a measure absent from the map both pass null to the conversion, which
    // returns an empty stream. For example, an item whose measure entry was removed between
    // requests resolves to no hierarchies.
    @Nullable
    Map<String, List<HierarchyIdentifier>> perMeasure =
        configurationService.read(autoExplainIdentifier).getExcludedMeasureHierarchyIdentifiers();
    return AutoExplainConfigurationService.toHierarchyGlobalIdentifiers(
        autoExplainIdentifier.cubeIdentifier(),
        perMeasure == null ? null : perMeasure.get(identifier.measureName()));
  }

  @SchemaMapping
  MeasureGlobalIdentifier measure(
      AutoExplainExcludedHierarchiesPerMeasureItemGlobalIdentifier identifier) {
    // The measure identifier is built from the item's own fields, without reading the
    // configuration.
    return identifier.measureGlobalIdentifier();
  }
}
