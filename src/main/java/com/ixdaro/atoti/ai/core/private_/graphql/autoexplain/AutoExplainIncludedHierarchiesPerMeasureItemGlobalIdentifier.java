/*
 * Value that identifies one included-hierarchies entry: a cube-level Auto-Explain identifier plus
 * a measure name. The nested Provider lets mutation inputs build it from their cube and measure
 * name. The kind is fixed to INCLUDED, so the service acts on the included entries when it
 * receives this identifier through the common interface. Instances are ordered by Auto-Explain
 * identifier, then by measure name.
 */
package com.ixdaro.atoti.ai.core.private_.graphql.autoexplain;

import com.ixdaro.atoti.server.base.private_.pivot.graphql.query.GlobalIdentifier;
import com.ixdaro.atoti.server.base.private_.pivot.graphql.query.measure.MeasureGlobalIdentifier;

import java.util.Comparator;

/**
 * Identifies a {@code AutoExplainIncludedHierarchiesPerMeasureItem}.
 *
 * @param autoExplainIdentifier A {@link AutoExplainGlobalIdentifier}.
 * @param measureName Identifies the measure for which the Auto-Explain Root Contributors service
 *     is configured with included hierarchies.
 */
record AutoExplainIncludedHierarchiesPerMeasureItemGlobalIdentifier(
    AutoExplainGlobalIdentifier autoExplainIdentifier, String measureName)
    implements GlobalIdentifier<AutoExplainIncludedHierarchiesPerMeasureItemGlobalIdentifier>
    , AutoExplainHierarchiesPerMeasureItemGlobalIdentifier {
  /**
   * Implemented by the included create and delete input records, which supply
   * cubeGlobalIdentifier() and measureName() through MeasureGlobalIdentifier.Provider.
   */
  interface Provider extends MeasureGlobalIdentifier.Provider {
    default AutoExplainIncludedHierarchiesPerMeasureItemGlobalIdentifier
        autoExplainIncludedHierarchiesPerMeasureItemGlobalIdentifier() {
      return new AutoExplainIncludedHierarchiesPerMeasureItemGlobalIdentifier(
          new AutoExplainGlobalIdentifier(this.cubeGlobalIdentifier()), this.measureName());
    }
  }

  /** {@inheritDoc} */
  @Override
  public AutoExplainConfigurationService.HierarchiesPerMeasureKind hierarchiesPerMeasureKind() {
    // This constant is the only thing that sets an included item apart from an excluded one once
    // both are handled as AutoExplainHierarchiesPerMeasureItemGlobalIdentifier.
    return AutoExplainConfigurationService.HierarchiesPerMeasureKind.INCLUDED;
  }

  MeasureGlobalIdentifier measureGlobalIdentifier() {
    // The cube comes from the Auto-Explain identifier, so the measure always belongs to the cube
    // that owns the configuration entry.
    return new MeasureGlobalIdentifier(this.autoExplainIdentifier.cubeIdentifier(), measureName);
  }

  /** {@inheritDoc} */
  @Override
  public Comparator<AutoExplainIncludedHierarchiesPerMeasureItemGlobalIdentifier> comparator() {
    // Example: (cube A, "pnl") and (cube A, "delta") tie on the first key, so String order on the
    // measure name puts "delta" first.
    return Comparator.comparing(
            AutoExplainIncludedHierarchiesPerMeasureItemGlobalIdentifier::autoExplainIdentifier)
        .thenComparing(
            AutoExplainIncludedHierarchiesPerMeasureItemGlobalIdentifier::measureName);
  }
}
