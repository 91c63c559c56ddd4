package com.ixdaro.ai.autoexplain.private_.output.event;

/**
 * Event indicating the start of auto-explain.
 */
public record StartEvent() implements DrilldownEvent {}
