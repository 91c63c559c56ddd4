/*
 * Lombok-generated bean holding the disclaimer text, with a default message preset.
 */
package com.ixdaro.ai.common.private_.properties;

import lombok.Data;

@Data
public final class DisclaimerProperties {

  private String disclaimer = "AI can make mistakes, please double check response.";
}
