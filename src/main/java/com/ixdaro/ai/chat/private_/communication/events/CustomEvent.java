/*
 * CUSTOM event carrying any payload, such as the chat output map EventEmitter sends.
 */
package com.ixdaro.ai.chat.private_.communication.events;

public record CustomEvent(EventType type, long timestamp, Object rawEvent) implements BaseEvent {

  public CustomEvent(final Object rawEvent) {
    this(EventType.CUSTOM, System.currentTimeMillis(), rawEvent);
  }
}
