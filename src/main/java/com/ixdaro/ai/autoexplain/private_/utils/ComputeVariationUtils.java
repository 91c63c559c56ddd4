/*
 * Computes, for each member of a given level, how much a measure changes between the two compared
 * members of the comparison level. One pass over the cell set records each member's values under
 * the first and the other compared member, then a second loop turns each pair into a difference.
 */
package com.ixdaro.ai.autoexplain.private_.utils;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellSet;
import com.ixdaro.ai.autoexplain.private_.constants.drilldown.AutoExplainDrillDownConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.experimental.UtilityClass;

@UtilityClass
public class ComputeVariationUtils {

  public static Map<Object, Double> computeVariationPerMember(
      final AutoExplainDrillDownConstants autoExplainDrillDownConstants,
      final ICellSet queryCellSet,
      final String measure,
      final ILevelInfo level) {
    final List<Object> membersToCompare = autoExplainDrillDownConstants.getMembersToCompare();
    final ILevelInfo levelToCompare = autoExplainDrillDownConstants.getLevelToCompare();
    final int hierarchyOrdinal = level.getHierarchyInfo().getOrdinal();
    final Map<Object, List<Double>> levelVariancesPerMember = new HashMap<>();
    final Map<Object, Double> variance = new HashMap<>();

    queryCellSet.forEachLocationWithReader(
        (location, index, reader) -> {
          // Index 0 is the single measure passed as the last argument.
          double queryValue = reader.readDouble(0);

          Object member = location.getCoordinate(hierarchyOrdinal - 1, level.getOrdinal());
          Object memberInComparisonLevel =
              location.getCoordinate(
                  levelToCompare.getHierarchyInfo().getOrdinal() - 1, levelToCompare.getOrdinal());
          // Slot 0 holds the value under the first compared member, slot 1 under the other; both
          // start at 0, so a side with no cell counts as zero.
          List<Double> variancePerMember =
              levelVariancesPerMember.containsKey(member)
                  ? new ArrayList<>(levelVariancesPerMember.get(member))
                  : new ArrayList<>(List.of(0D, 0D));
          // Any comparison-level member other than the first one lands in slot 1.
          if (memberInComparisonLevel.equals(membersToCompare.getFirst())) {
            variancePerMember.set(0, queryValue);
          } else {
            variancePerMember.set(1, queryValue);
          }
          levelVariancesPerMember.put(member, variancePerMember);
          return true;
        },
        measure);

    for (final Map.Entry<Object, List<Double>> entry : levelVariancesPerMember.entrySet()) {
      final List<Double> values = entry.getValue();
      // Example: 100 under the first and 130 under the other give +30.
      variance.put(entry.getKey(), (values.get(1) - values.getFirst()));
    }

    return variance;
  }
}
