/*
 * Message roles, written to JSON as lowercase names and read back case-insensitively.
 */
package com.ixdaro.ai.chat.private_.communication.messages;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum Role {
  ASSISTANT,
  DEVELOPER,
  SYSTEM,
  TOOL,
  USER;

  @JsonValue
  public String toJson() {
    return name().toLowerCase();
  }

  /**
   * An unknown name throws IllegalArgumentException from valueOf.
   */
  @JsonCreator
  public static Role fromJson(final String value) {
    return valueOf(value.toUpperCase());
  }
}
