/*
 * Carries the level, the outlier members with their parameters, and two contribution figures;
 * construction fails with NullPointerException when the level or member map is null.
 */
package com.ixdaro.ai.autoexplain.private_.output.event;

import com.ixdaro.ai.autoexplain.private_.service.BestOutlier;

import java.util.Map;
import java.util.Objects;

/**
 * Event indicating outliers were found.
 */
public record OutliersFoundEvent(String levelName, Map<Object, BestOutlier.OutlierParameters> outlierMembers,
                                 double relativeContribution, double absoluteContribution) implements DrilldownEvent {
    public OutliersFoundEvent {
        Objects.requireNonNull(levelName, "levelName cannot be null");
        Objects.requireNonNull(outlierMembers, "outlierMembers cannot be null");
    }
}
