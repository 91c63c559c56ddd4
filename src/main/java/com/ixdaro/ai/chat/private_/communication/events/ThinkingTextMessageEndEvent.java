/*
 * THINKING_TEXT_MESSAGE_END event with no message field; the constructor sets only type, timestamp
 * and null rawEvent.
 */
package com.ixdaro.ai.chat.private_.communication.events;

public record ThinkingTextMessageEndEvent(EventType type, long timestamp, Object rawEvent)
    implements BaseEvent {

  public ThinkingTextMessageEndEvent() {
    this(EventType.THINKING_TEXT_MESSAGE_END, System.currentTimeMillis(), null);
  }
}
