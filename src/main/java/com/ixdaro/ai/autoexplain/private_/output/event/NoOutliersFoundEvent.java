package com.ixdaro.ai.autoexplain.private_.output.event;

/**
 * Event indicating no outliers were found.
 */
public record NoOutliersFoundEvent() implements DrilldownEvent {}
