/*
 * Common shape of the included and excluded per-measure item identifiers, so the configuration
 * service can address either kind by Auto-Explain identifier, kind and measure name.
 */
package com.ixdaro.atoti.ai.core.private_.graphql.autoexplain;

/**
 * Identifies a {@code AutoExplainIncludedHierarchiesPerMeasureItem} or {@code
 * AutoExplainExcludedHierarchiesPerMeasureItem}.
 */
interface AutoExplainHierarchiesPerMeasureItemGlobalIdentifier {
  AutoExplainGlobalIdentifier autoExplainIdentifier();

  AutoExplainConfigurationService.HierarchiesPerMeasureKind hierarchiesPerMeasureKind();

  String measureName();
}
