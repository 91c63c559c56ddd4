package com.ixdaro.ai.chat.private_.communication.messages;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import org.jspecify.annotations.Nullable;

/**
 * The result of a client tool call, sent back by the client; its content is the tool's output.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public class ToolMessage extends BaseMessage {

  /** Identifier of the tool call this message answers. */
  private String toolCallId;

  /** The error message when the tool failed, {@code null} on success. */
  private @Nullable String error;

  @Override
  public Role getRole() {
    return Role.TOOL;
  }
}
