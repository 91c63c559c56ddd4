/*
 * TOOL_CALL_RESULT event carrying a tool's output; EventEmitter.emitToolCallResult derives
 * messageId from the call id, so toolCall-abc gives msg-tool-result-toolCall-abc, and sets
 * Role.TOOL.
 */
package com.ixdaro.ai.chat.private_.communication.events;

import com.ixdaro.ai.chat.private_.communication.messages.Role;

public record ToolCallResultEvent(
    EventType type,
    long timestamp,
    String toolCallId,
    String content,
    String messageId,
    Role role,
    Object rawEvent)
    implements BaseEvent {

  public ToolCallResultEvent(
      final String toolCallId, final String content, final String messageId, final Role role) {
    this(
        EventType.TOOL_CALL_RESULT,
        System.currentTimeMillis(),
        toolCallId,
        content,
        messageId,
        role,
        null);
  }
}
