/*
 * Records that a member's absolute contribution fell below a threshold; the compact constructor
 * demands a non-null member and level, while the two numbers are unchecked.
 */
package com.ixdaro.ai.autoexplain.private_.output.event;

import java.util.Objects;

/**
 * Event indicating minimum absolute contribution threshold was not met.
 */
public record MinAbsoluteContributionEvent(Object memberName, String levelName, double contribution, double threshold) implements DrilldownEvent {
    public MinAbsoluteContributionEvent {
        Objects.requireNonNull(memberName, "memberName cannot be null");
        Objects.requireNonNull(levelName, "levelName cannot be null");
    }
}
