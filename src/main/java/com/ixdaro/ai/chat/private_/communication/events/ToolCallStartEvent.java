/*
 * TOOL_CALL_START event opening a call with its id, tool name and parent message id, which
 * emitToolCallStart allows to be null; generateToolCallId makes ids of the form toolCall- plus a
 * random UUID.
 */
package com.ixdaro.ai.chat.private_.communication.events;

public record ToolCallStartEvent(
    EventType type,
    long timestamp,
    String toolCallId,
    String toolCallName,
    String parentMessageId,
    Object rawEvent)
    implements BaseEvent {

  public ToolCallStartEvent(
      final String toolCallId, final String toolCallName, final String parentMessageId) {
    this(
        EventType.TOOL_CALL_START,
        System.currentTimeMillis(),
        toolCallId,
        toolCallName,
        parentMessageId,
        null);
  }
}
