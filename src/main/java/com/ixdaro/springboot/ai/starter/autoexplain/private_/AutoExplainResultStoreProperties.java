/*
 * Settings bound for the AutoExplain result store: maximum size and time to live.
 */
package com.ixdaro.springboot.ai.starter.autoexplain.private_;

import java.time.Duration;

import lombok.Data;

@Data
public class AutoExplainResultStoreProperties {
  private long maximumSize = 100;
  private Duration timeToLive = Duration.ofMinutes(100);
}
