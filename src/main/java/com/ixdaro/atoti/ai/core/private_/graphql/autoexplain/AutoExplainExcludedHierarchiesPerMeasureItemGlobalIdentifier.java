/*
 * Identifies the excluded-hierarchies entry of one measure within a cube's AutoExplain
 * configuration, using the parent AutoExplain identifier and the measure name. It selects the
 * EXCLUDED map for the configuration service, orders items by parent and then by name, and derives
 * the measure's global identifier from the cube and the name.
 */
package com.ixdaro.atoti.ai.core.private_.graphql.autoexplain;

import com.ixdaro.atoti.server.base.private_.pivot.graphql.query.GlobalIdentifier;
import com.ixdaro.atoti.server.base.private_.pivot.graphql.query.measure.MeasureGlobalIdentifier;

import java.util.Comparator;

record AutoExplainExcludedHierarchiesPerMeasureItemGlobalIdentifier(
        AutoExplainGlobalIdentifier autoExplainIdentifier,
        String measureName)
    implements GlobalIdentifier<AutoExplainExcludedHierarchiesPerMeasureItemGlobalIdentifier>,
        AutoExplainHierarchiesPerMeasureItemGlobalIdentifier {
  /**
   * Lets a measure identifier provider build the matching excluded item for the same cube and
   * measure name.
   */
  interface Provider extends MeasureGlobalIdentifier.Provider {
    default AutoExplainExcludedHierarchiesPerMeasureItemGlobalIdentifier
        autoExplainExcludedHierarchiesPerMeasureItemGlobalIdentifier() {
      return new AutoExplainExcludedHierarchiesPerMeasureItemGlobalIdentifier(
          new AutoExplainGlobalIdentifier(this.cubeGlobalIdentifier()),
          this.measureName());
    }
  }

  /**
   * {@inheritDoc}
   *
   * @see GlobalIdentifier#comparator()
   */
  @Override
  public Comparator<AutoExplainExcludedHierarchiesPerMeasureItemGlobalIdentifier> comparator() {
    // Items are ordered by parent first and then by measure name, so items of the same cube stay
    // together, and within one cube "A" sorts before "B".
    return Comparator
        .comparing(
            AutoExplainExcludedHierarchiesPerMeasureItemGlobalIdentifier::autoExplainIdentifier)
        .thenComparing(
            AutoExplainExcludedHierarchiesPerMeasureItemGlobalIdentifier::measureName);
  }

  @Override
  public AutoExplainConfigurationService.HierarchiesPerMeasureKind hierarchiesPerMeasureKind() {
    return AutoExplainConfigurationService.HierarchiesPerMeasureKind.EXCLUDED;
  }

  MeasureGlobalIdentifier measureGlobalIdentifier() {
    return new MeasureGlobalIdentifier(autoExplainIdentifier.cubeIdentifier(), measureName);
  }
}
