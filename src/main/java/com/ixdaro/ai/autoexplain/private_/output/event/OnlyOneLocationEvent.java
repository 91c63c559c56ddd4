package com.ixdaro.ai.autoexplain.private_.output.event;

import java.util.Objects;

/**
 * Event indicating only one location was found for a member.
 */
public record OnlyOneLocationEvent(Object memberName, String levelName, Object onlyMember) implements DrilldownEvent {
    public OnlyOneLocationEvent {
        // All three components are required. A null throws NullPointerException before the event
        // reaches the recorder.
        Objects.requireNonNull(memberName, "memberName cannot be null");
        Objects.requireNonNull(levelName, "levelName cannot be null");
        Objects.requireNonNull(onlyMember, "onlyMember cannot be null");
    }
}
