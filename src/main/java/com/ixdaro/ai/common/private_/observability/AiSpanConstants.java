/*
 * Span attribute key for the cube name, taken from the core Observability key so spans match other
 * cube-tagged telemetry.
 */
package com.ixdaro.ai.common.private_.observability;

import com.ixdaro.tech.core.internal.observability.Observability;

import io.opentelemetry.api.common.AttributeKey;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class AiSpanConstants {

  public static final AttributeKey<String> ATTR_CUBE_NAME = Observability.CUBE_NAME;
}
