/*
 * Describes a level with a single member that was added to the location, naming the level, member
 * value, hierarchy and dimension; each of the four must be non-null or construction throws
 * NullPointerException.
 */
package com.ixdaro.ai.autoexplain.private_.output.event;

import java.util.Objects;

/**
 * Event indicating a single member level was expanded.
 */
public record SingleMemberLevelExpandedEvent(String levelName, Object memberValue, String hierarchyName, String dimensionName) implements DrilldownEvent {
    public SingleMemberLevelExpandedEvent {
        Objects.requireNonNull(levelName, "levelName cannot be null");
        Objects.requireNonNull(memberValue, "memberValue cannot be null");
        Objects.requireNonNull(hierarchyName, "hierarchyName cannot be null");
        Objects.requireNonNull(dimensionName, "dimensionName cannot be null");
    }
}
