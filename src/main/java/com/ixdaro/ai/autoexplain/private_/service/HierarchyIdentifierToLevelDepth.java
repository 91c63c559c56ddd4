/*
 * Maps each hierarchy to the depth reached in it, kept in insertion order. updateValue changes the
 * map in place and returns the same instance, so the drill-down copies the state before updating
 * it and each branch keeps its own depths.
 */
package com.ixdaro.ai.autoexplain.private_.service;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;

import java.util.LinkedHashMap;
import java.util.Map;

public record HierarchyIdentifierToLevelDepth(Map<HierarchyIdentifier, Integer> valueMap) {

    public HierarchyIdentifierToLevelDepth() {
        this(new LinkedHashMap<>());
    }

    public void addHierarchyToLevelMap(final HierarchyIdentifier hierarchyIdentifier, Integer levelDepth) {
        valueMap.put(hierarchyIdentifier, levelDepth);
    }

    public int getLevelDepth(HierarchyIdentifier hierarchyIdentifier) {
        // A hierarchy that was never added unboxes null and throws NullPointerException.
        return valueMap.get(hierarchyIdentifier);
    }

    public static HierarchyIdentifierToLevelDepth copy(final HierarchyIdentifierToLevelDepth hierarchyIdentifierToLevelDepth) {
        return new HierarchyIdentifierToLevelDepth(new LinkedHashMap<>(hierarchyIdentifierToLevelDepth.valueMap));
    }

    public HierarchyIdentifierToLevelDepth updateValue(HierarchyIdentifier hierarchyIdentifier) {
        // An absent hierarchy starts at 1; depth 2 becomes 3.
        valueMap.compute(hierarchyIdentifier, (id, previousOutlierHierarchyCounter) ->
                previousOutlierHierarchyCounter == null ? 1 : previousOutlierHierarchyCounter + 1);
        return this;
    }
}
