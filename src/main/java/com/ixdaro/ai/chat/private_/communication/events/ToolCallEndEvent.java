/*
 * TOOL_CALL_END event closing a tool call by id, as sent by EventEmitter.emitToolCallEnd.
 */
package com.ixdaro.ai.chat.private_.communication.events;

public record ToolCallEndEvent(EventType type, long timestamp, String toolCallId, Object rawEvent)
    implements BaseEvent {

  public ToolCallEndEvent(final String toolCallId) {
    this(EventType.TOOL_CALL_END, System.currentTimeMillis(), toolCallId, null);
  }
}
