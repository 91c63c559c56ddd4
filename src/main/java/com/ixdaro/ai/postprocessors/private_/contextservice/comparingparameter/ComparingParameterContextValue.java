package com.ixdaro.ai.postprocessors.private_.contextservice.comparingparameter;

import com.ixdaro.activepivot.core.impl.api.contextvalues.AContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;

import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;

/**
 * Context value that indicates which members are being compared within a post-processor. This
 * class is used in the {@link ComparingParameterTranslator}.
 */
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class ComparingParameterContextValue extends AContextValue {
  private static final long serialVersionUID = 60200L;
  /**
   * As a transient field, this map is skipped by default Java serialization, so a deserialized
   * instance holds null here.
   */
  @EqualsAndHashCode.Include
  private final transient Map<LevelIdentifier, List<Object>> membersToCompare;

  /**
   * @param membersToCompare the list of members to compare per level.
   */
  public ComparingParameterContextValue(Map<LevelIdentifier, List<Object>> membersToCompare) {
    // Validate the input.
    if (!onlyOneLevelWithMultipleMembers(membersToCompare)) {
      // {A:[x,y], B:[z]} is accepted. {}, {A:[]}, {A:[x,y,w]} and {A:[x,y], B:[u,v]} are rejected.
      // A null map throws NullPointerException inside the check instead.
      throw new IllegalArgumentException(
          "The comparing parameter context value must contain exactly one level with two members to compare, and optionally other levels with one member.");
    }
    // The map is stored without a copy, so later changes by the caller bypass this validation.
    this.membersToCompare = membersToCompare;
  }

  @Override
  public Class<? extends IContextValue> getContextInterface() {
    return ComparingParameterContextValue.class;
  }

  public Map<LevelIdentifier, List<Object>> value() {
    return membersToCompare;
  }

  /**
   * @param map the given map to inspect.
   * @return {@code true} if there is only one level with multiple members, and this is a comparison
   *     between two members, {@code false} if no level is present, if a level has no member or if
   *     there are multiple levels with multiple members.
   */
  private boolean onlyOneLevelWithMultipleMembers(Map<LevelIdentifier, List<Object>> map) {
    // Validate the input.
    if (map.isEmpty()) {
      return false;
    }
    // Check for each level that there is only one level with multiple members.
    int levelsWithMultipleMembers = 0;
    // The loop returns as soon as one level breaks a rule, so the remaining levels are not
    // inspected.
    for (List<Object> members : map.values()) {
      if (members.size() > 1) {
        levelsWithMultipleMembers++;
        // Ensure that this member value is a comparison between two members only and that there is only one level with multiple members.
        if (levelsWithMultipleMembers > 1 || members.size() != 2) {
          return false;
        }
      } else if (members.isEmpty()) {
        return false;
      }
    }
    return levelsWithMultipleMembers == 1;
  }
}
