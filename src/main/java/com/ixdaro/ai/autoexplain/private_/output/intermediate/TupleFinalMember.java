/*
 * Collects a tuple's members as maps for the UI. A member is either given as a ready map or built
 * from a hierarchy's dimension name, hierarchy name and name path. The getter returns the live
 * list, not a copy.
 */
package com.ixdaro.ai.autoexplain.private_.output.intermediate;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
public class TupleFinalMember {

  @Getter
  final List<Map<String, Object>> value = new ArrayList<>();

  public void addMember(Map<String, Object> member) {
    value.add(member);
  }

  public void addMember(HierarchyIdentifier hierarchyIdentifier, String[] namePath) {
    // Copies the name path so that later changes to the caller's array leave this entry unchanged.
    Map<String, Object> hierarchyMember = Map.of(
        "dimensionName", hierarchyIdentifier.getDimensionName(),
        "hierarchyName", hierarchyIdentifier.getHierarchyName(),
        "namePath", Arrays.copyOf(namePath, namePath.length));
    addMember(hierarchyMember);
  }

  public boolean isEmpty() {
    return value.isEmpty();
  }

}
