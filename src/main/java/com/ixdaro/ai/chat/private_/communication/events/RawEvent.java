/*
 * RAW event: the no-argument constructor leaves the payload null, the other wraps the given
 * object.
 */
package com.ixdaro.ai.chat.private_.communication.events;

public record RawEvent(EventType type, long timestamp, Object rawEvent) implements BaseEvent {

  public RawEvent() {
    this(EventType.RAW, System.currentTimeMillis(), null);
  }

  public RawEvent(final Object rawEvent) {
    this(EventType.RAW, System.currentTimeMillis(), rawEvent);
  }
}
