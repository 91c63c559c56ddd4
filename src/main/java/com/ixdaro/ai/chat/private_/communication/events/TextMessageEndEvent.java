/*
 * TEXT_MESSAGE_END event closing a message by id; emitTextMessage reuses the UUID from the start
 * and content events.
 */
package com.ixdaro.ai.chat.private_.communication.events;

public record TextMessageEndEvent(EventType type, long timestamp, String messageId, Object rawEvent)
    implements BaseEvent {

  public TextMessageEndEvent(final String messageId) {
    this(EventType.TEXT_MESSAGE_END, System.currentTimeMillis(), messageId, null);
  }
}
