package com.ixdaro.ai.autoexplain.private_.output.event;

/**
 * Event indicating minimum amplitude variation threshold was not met.
 */
public record MinAmplitudeVariationEvent(double variation, double threshold) implements DrilldownEvent {}
