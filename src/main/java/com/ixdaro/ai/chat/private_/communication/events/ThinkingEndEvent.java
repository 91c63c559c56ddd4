/*
 * THINKING_END marker event holding only type, timestamp and a null rawEvent.
 */
package com.ixdaro.ai.chat.private_.communication.events;

public record ThinkingEndEvent(EventType type, long timestamp, Object rawEvent) implements BaseEvent {

  public ThinkingEndEvent() {
    this(EventType.THINKING_END, System.currentTimeMillis(), null);
  }
}
