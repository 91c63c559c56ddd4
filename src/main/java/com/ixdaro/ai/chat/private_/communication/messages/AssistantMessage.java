/*
 * Message with the assistant role that may carry tool calls, kept in the order they were added.
 */
package com.ixdaro.ai.chat.private_.communication.messages;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@EqualsAndHashCode(callSuper = true)
public class AssistantMessage extends BaseMessage {
  @Getter @Setter private List<ToolCall> toolCalls = new ArrayList<>();

  @Override
  public Role getRole() {
    return Role.ASSISTANT;
  }

  /**
   * Appends to whichever list the setter last stored; duplicate tool calls are kept.
   */
  public void addToolCall(final ToolCall toolCall) {
    this.toolCalls.add(toolCall);
  }
}
