/*
 * Turns the filters of an Auto-Explain comparison into an English phrase, leaving out the level
 * being compared. The private helper groups the remaining level=value pairs by hierarchy, and the
 * public method writes one clause per hierarchy after a fixed prefix, or a fixed phrase when no
 * filter remains.
 */
package com.ixdaro.ai.autoexplain.private_.service.utils;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.ai.autoexplain.private_.output.intermediate.Member;

import java.util.Map;
import java.util.stream.Collectors;

import lombok.experimental.UtilityClass;

@UtilityClass
public class SummaryUtils {

  public static String getFilterValuesToDisplay(
      final Member filters, final LevelIdentifier levelIdentifierToCompare) {
    // If there are comparison filters, ignore the filter from the members being compared
    final Member filtersToDisplay = filters.copy();
    filtersToDisplay.remove(levelIdentifierToCompare);

    final StringBuilder filterValuesToDisplay = new StringBuilder();
    if (filtersToDisplay.isEmpty()) {
      filterValuesToDisplay.append("with no cube filter");
    } else {
      final Map<HierarchyIdentifier, String> filterValuesForAllHierarchies =
          getHierarchyIdentifierStringMap(filtersToDisplay);

      for (final Map.Entry<HierarchyIdentifier, String> entry :
          filterValuesForAllHierarchies.entrySet()) {
        // An empty builder marks the first hierarchy, which gets the prefix; each later one is
        // preceded by " and ".
        if (filterValuesToDisplay.isEmpty()) {
          filterValuesToDisplay.append("with the cube filter ");
        } else {
          filterValuesToDisplay.append(" and ");
        }

        final HierarchyIdentifier hierarchyIdentifier = entry.getKey();
        final String hierarchyName = hierarchyIdentifier.getHierarchyName();
        final String filterValuePerHierarchy = entry.getValue();

        filterValuesToDisplay
            .append(filterValuePerHierarchy)
            .append(" in ")
            .append(hierarchyName)
            .append(" hierarchy")
            .append(" and ")
            .append(hierarchyIdentifier.getDimensionName())
            .append(" dimension");
      }
    }
    return filterValuesToDisplay.toString();
  }

  private static Map<HierarchyIdentifier, String> getHierarchyIdentifierStringMap(
      final Member filtersToDisplay) {
    // Groups pairs by hierarchy and joins each group's "level=value" texts with " ,", so Year=2020
    // and Month=Jan in one hierarchy give "Year=2020 ,Month=Jan"; groupingBy promises no order, so
    // the order of hierarchies in the phrase is not fixed.
    return filtersToDisplay.value().entrySet().stream()
        .collect(
            Collectors.groupingBy(
                entry -> entry.getKey().getHierarchy(),
                Collectors.mapping(
                    entry -> entry.getKey().getLevelName() + "=" + entry.getValue(),
                    Collectors.joining(" ,"))));
  }
}
