/*
 * TEXT_MESSAGE_CHUNK event with a message id, a role held as a plain string rather than Role, and
 * a text delta.
 */
package com.ixdaro.ai.chat.private_.communication.events;

public record TextMessageChunkEvent(
    EventType type,
    long timestamp,
    String messageId,
    String role,
    String delta,
    Object rawEvent)
    implements BaseEvent {

  public TextMessageChunkEvent(final String messageId, final String role, final String delta) {
    this(EventType.TEXT_MESSAGE_CHUNK, System.currentTimeMillis(), messageId, role, delta, null);
  }
}
