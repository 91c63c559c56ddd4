/*
 * Turns the page's contribution measures, calculated members and highlighted tuples into the map
 * sent to the UI. Empty tuples are dropped, and if none remain an empty map is returned so the
 * page carries no content.
 */
package com.ixdaro.ai.autoexplain.private_.output.intermediate;

import com.ixdaro.ai.autoexplain.private_.measures.ContributionMeasures;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public record AutoExplainPageState(
    ContributionMeasures contributionMeasures,
    List<CalculatedMember> calculatedMembers,
    List<TupleFinalMember> highlightedTuples) {

  public Map<String, Object> getMap() {
    final List<List<Map<String, Object>>> highlightedTuplesValues = new ArrayList<>();
    highlightedTuples.forEach(
        highlightedTuple -> {
          // Skips tuples with no members, so two tuples where one is empty give a one-element
          // list.
          if (!highlightedTuple.isEmpty()) {
            highlightedTuplesValues.add(highlightedTuple.getValue());
          }
        });
    if (highlightedTuplesValues.isEmpty()) {
      return Map.of();
    }
    // Map.of rejects null values, so the measures and calculated members must be non-null whenever
    // any tuple has content.
    return Map.of(
        "measureExplanation",
        """
            -**Relative Contribution**: contribution of a given member on its parent variation.


            -**Absolute Contribution**: contribution of a given member on the initial variation.
            """,
        "measureNames",
        contributionMeasures.toUiFormat(),
        "calculatedMembers",
        CalculatedMember.toUiFormat(calculatedMembers),
        "highlightedTuples",
        highlightedTuplesValues);
  }
}
