/*
 * RUN_ERROR event with message and code; EventEmitter's two-argument emitRunError passes a null
 * code.
 */
package com.ixdaro.ai.chat.private_.communication.events;

public record RunErrorEvent(
    EventType type, long timestamp, String message, String code, Object rawEvent) implements BaseEvent{

  public RunErrorEvent(final String message, final String code) {
    this(EventType.RUN_ERROR, System.currentTimeMillis(), message, code, null);
  }
}
