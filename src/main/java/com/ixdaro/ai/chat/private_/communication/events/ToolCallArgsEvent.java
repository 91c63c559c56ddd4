/*
 * TOOL_CALL_ARGS event; EventEmitter.emitToolCallArgs puts the tool's JSON argument string into
 * delta for the given call id.
 */
package com.ixdaro.ai.chat.private_.communication.events;

public record ToolCallArgsEvent(
    EventType type, long timestamp, String toolCallId, String delta, Object rawEvent)
    implements BaseEvent {

  public ToolCallArgsEvent(final String toolCallId, final String delta) {
    this(EventType.TOOL_CALL_ARGS, System.currentTimeMillis(), toolCallId, delta, null);
  }
}
