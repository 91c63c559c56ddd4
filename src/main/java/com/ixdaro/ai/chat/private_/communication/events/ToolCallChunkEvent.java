/*
 * TOOL_CALL_CHUNK event combining call id, tool name, parent message id and argument delta in one
 * record, where separate start, args and end events would otherwise carry them.
 */
package com.ixdaro.ai.chat.private_.communication.events;

public record ToolCallChunkEvent(
    EventType type,
    long timestamp,
    String toolCallId,
    String toolCallName,
    String parentMessageId,
    String delta,
    Object rawEvent)
    implements BaseEvent {

  public ToolCallChunkEvent(
      final String toolCallId,
      final String toolCallName,
      final String parentMessageId,
      final String delta) {
    // Stamps the current epoch milliseconds and leaves rawEvent null.
    this(
        EventType.TOOL_CALL_CHUNK,
        System.currentTimeMillis(),
        toolCallId,
        toolCallName,
        parentMessageId,
        delta,
        null);
  }
}
