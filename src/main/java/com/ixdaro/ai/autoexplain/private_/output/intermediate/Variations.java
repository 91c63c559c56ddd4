/*
 * Holds a parent variation with a member's relative and absolute contributions.
 */
package com.ixdaro.ai.autoexplain.private_.output.intermediate;

public record Variations(
    double parentVariation, double relativeContribution, double absoluteContribution) {}
