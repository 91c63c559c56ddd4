/*
 * Holds the measure, level, two compared members, filter text and parent variation that open the
 * drilldown narrative. The compact constructor throws NullPointerException for any null reference
 * field, so only parentVariation, a primitive, goes unchecked.
 */
package com.ixdaro.ai.autoexplain.private_.output.event;

import java.util.Objects;

/**
 * Event containing query description information.
 */
public record QueryDescriptionEvent(String measureToCompare, String levelName, 
                                    Object member1, Object member2, String filters, double parentVariation) implements DrilldownEvent {
    public QueryDescriptionEvent {
        Objects.requireNonNull(measureToCompare, "measureToCompare cannot be null");
        Objects.requireNonNull(levelName, "levelName cannot be null");
        Objects.requireNonNull(member1, "member1 cannot be null");
        Objects.requireNonNull(member2, "member2 cannot be null");
        Objects.requireNonNull(filters, "filters cannot be null");
    }
}
