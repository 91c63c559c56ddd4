/*
 * Holds the span names and typed attribute keys used to trace AutoExplain with OpenTelemetry, all
 * under the "ai.autoexplain." prefix. The private no-argument constructor keeps the class from
 * being instantiated. Each key's generic type fixes the value type a span attribute set through it
 * accepts.
 */
package com.ixdaro.ai.autoexplain.private_.observability;

import io.opentelemetry.api.common.AttributeKey;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Centralized constants for AutoExplain OpenTelemetry spans.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class AutoExplainSpanConstants {

    /**
     * Span names; spans sharing one name can be grouped together in a trace backend.
     */
    public static final String SPAN_AUTOEXPLAIN_REQUEST = "ai.autoexplain.request";
    public static final String SPAN_AUTOEXPLAIN_ANALYSIS = "ai.autoexplain.analysis";
    public static final String SPAN_AUTOEXPLAIN_SUMMARY = "ai.autoexplain.summary";

    public static final AttributeKey<String> ATTR_AUTOEXPLAIN_MEASURE =
            AttributeKey.stringKey("ai.autoexplain.measure");
    /**
     * Long-typed key, so an int depth has to be widened to long before it is set.
     */
    public static final AttributeKey<Long> ATTR_AUTOEXPLAIN_MAX_DEPTH =
            AttributeKey.longKey("ai.autoexplain.max_depth");
    public static final AttributeKey<Long> ATTR_AUTOEXPLAIN_MAX_DEPTH_REACHED =
            AttributeKey.longKey("ai.autoexplain.max_depth_reached");
    public static final AttributeKey<Long> ATTR_AUTOEXPLAIN_EVENT_COUNT =
            AttributeKey.longKey("ai.autoexplain.event_count");
    public static final AttributeKey<Boolean> ATTR_AUTOEXPLAIN_SUMMARY_REQUESTED =
            AttributeKey.booleanKey("ai.autoexplain.summary_requested");

    /**
     * String-typed keys, so levels, member lists, hierarchies and filters have to be turned into
     * text before they are attached.
     */
    public static final AttributeKey<String> ATTR_AUTOEXPLAIN_LEVEL_TO_COMPARE =
            AttributeKey.stringKey("ai.autoexplain.level_to_compare");
    public static final AttributeKey<String> ATTR_AUTOEXPLAIN_MEMBERS_TO_COMPARE =
            AttributeKey.stringKey("ai.autoexplain.members_to_compare");
    public static final AttributeKey<String> ATTR_AUTOEXPLAIN_HIERARCHIES_TO_EXPLORE =
            AttributeKey.stringKey("ai.autoexplain.hierarchies_to_explore");
    /**
     * Double-typed key, so the variation keeps its fractional part.
     */
    public static final AttributeKey<Double> ATTR_AUTOEXPLAIN_INITIAL_VARIATION =
            AttributeKey.doubleKey("ai.autoexplain.initial_variation");
    public static final AttributeKey<String> ATTR_AUTOEXPLAIN_IDENTIFIED_MEMBERS =
            AttributeKey.stringKey("ai.autoexplain.identified_members");
    public static final AttributeKey<String> ATTR_AUTOEXPLAIN_ORIGINAL_CUBE_FILTERS =
            AttributeKey.stringKey("ai.autoexplain.original_cube_filters");
}
