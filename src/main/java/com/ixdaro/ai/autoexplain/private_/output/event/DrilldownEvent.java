package com.ixdaro.ai.autoexplain.private_.output.event;

/**
 * Sealed interface representing different types of events that can occur during an auto-explain drilldown.
 */
public sealed interface DrilldownEvent permits 
        StartEvent,
        QueryDescriptionEvent,
        MaxDepthReachedEvent,
        RecursiveDrilldownEvent,
        OnlyOneLocationEvent,
        MinAbsoluteContributionEvent,
        MinAmplitudeVariationEvent,
        NoOutliersFoundEvent,
        OutliersFoundEvent,
        SingleMemberLevelExpandedEvent {
}
