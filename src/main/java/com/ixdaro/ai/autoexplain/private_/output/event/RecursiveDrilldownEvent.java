/*
 * Names the member, hierarchy and dimension chosen for a further drilldown; the compact
 * constructor rejects a null in any of the three, throwing NullPointerException.
 */
package com.ixdaro.ai.autoexplain.private_.output.event;

import java.util.Objects;

/**
 * Event indicating a recursive drilldown is being performed.
 */
public record RecursiveDrilldownEvent(Object memberName, String hierarchyName, String dimensionName) implements DrilldownEvent {
    public RecursiveDrilldownEvent {
        Objects.requireNonNull(memberName, "memberName cannot be null");
        Objects.requireNonNull(hierarchyName, "hierarchyName cannot be null");
        Objects.requireNonNull(dimensionName, "dimensionName cannot be null");
    }
}
