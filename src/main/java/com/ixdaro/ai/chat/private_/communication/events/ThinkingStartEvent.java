/*
 * THINKING_START marker event holding only type, timestamp and a null rawEvent.
 */
package com.ixdaro.ai.chat.private_.communication.events;

public record ThinkingStartEvent(EventType type, long timestamp, Object rawEvent) implements BaseEvent {

  public ThinkingStartEvent() {
    this(EventType.THINKING_START, System.currentTimeMillis(), null);
  }
}
