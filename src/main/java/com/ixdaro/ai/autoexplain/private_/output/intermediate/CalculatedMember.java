/*
 * Holds a calculated member's name and expression, and turns a list of them into name/expression
 * maps for the UI payload.
 */
package com.ixdaro.ai.autoexplain.private_.output.intermediate;

import java.util.List;
import java.util.Map;

public record CalculatedMember(String name, String expression) {

  public Map<String, String> toMap() {
    return Map.of("name", name, "expression", expression);
  }

  public static List<Map<String, String>> toUiFormat(
      List<CalculatedMember> calculatedMembers) {
    return calculatedMembers.stream().map(CalculatedMember::toMap).toList();
  }
}
