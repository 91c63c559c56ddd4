/*
 * TEXT_MESSAGE_CONTENT event; EventEmitter.emitTextMessage sends the whole message text as one
 * delta between the start and end events.
 */
package com.ixdaro.ai.chat.private_.communication.events;

public record TextMessageContentEvent(
    EventType type, long timestamp, String messageId, String delta, Object rawEvent)
    implements BaseEvent {

  public TextMessageContentEvent(final String messageId, final String delta) {
    this(EventType.TEXT_MESSAGE_CONTENT, System.currentTimeMillis(), messageId, delta, null);
  }
}
