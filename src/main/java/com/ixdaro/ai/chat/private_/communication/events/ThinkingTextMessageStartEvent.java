/*
 * THINKING_TEXT_MESSAGE_START event with no message field; the constructor sets only type,
 * timestamp and null rawEvent.
 */
package com.ixdaro.ai.chat.private_.communication.events;

public record ThinkingTextMessageStartEvent(EventType type, long timestamp, Object rawEvent)
    implements BaseEvent {

  public ThinkingTextMessageStartEvent() {
    this(EventType.THINKING_TEXT_MESSAGE_START, System.currentTimeMillis(), null);
  }
}
