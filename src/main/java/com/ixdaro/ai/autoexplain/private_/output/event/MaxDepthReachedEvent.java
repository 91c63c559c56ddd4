package com.ixdaro.ai.autoexplain.private_.output.event;

/**
 * Event indicating maximum depth was reached.
 */
public record MaxDepthReachedEvent() implements DrilldownEvent {}
