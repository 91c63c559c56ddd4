/*
 * OpenTelemetry attribute keys and status values for tagging AI metrics. The cube-name key comes
 * from the core Observability constants, so metrics and spans use the same key.
 */
package com.ixdaro.ai.common.private_.observability;

import com.ixdaro.tech.core.internal.observability.Observability;

import io.opentelemetry.api.common.AttributeKey;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class AiMetricConstants {

  public static final AttributeKey<String> TAG_KEY_STATUS = AttributeKey.stringKey("status");
  public static final AttributeKey<String> TAG_KEY_CUBE_NAME = Observability.CUBE_NAME;

  // Status tag values
  public static final String TAG_STATUS_SUCCESS = "success";
  public static final String TAG_STATUS_ERROR = "error";
}
