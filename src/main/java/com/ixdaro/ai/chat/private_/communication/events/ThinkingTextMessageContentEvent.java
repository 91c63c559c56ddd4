/*
 * THINKING_TEXT_MESSAGE_CONTENT event with no text field; the constructor sets only type,
 * timestamp and null rawEvent.
 */
package com.ixdaro.ai.chat.private_.communication.events;

public record ThinkingTextMessageContentEvent(EventType type, long timestamp, Object rawEvent)
    implements BaseEvent {

  public ThinkingTextMessageContentEvent() {
    this(EventType.THINKING_TEXT_MESSAGE_CONTENT, System.currentTimeMillis(), null);
  }
}
