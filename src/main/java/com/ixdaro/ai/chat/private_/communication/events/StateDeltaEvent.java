/*
 * STATE_DELTA event whose no-argument constructor sets an empty immutable delta list and a null
 * rawEvent.
 */
package com.ixdaro.ai.chat.private_.communication.events;

import java.util.List;

public record StateDeltaEvent(
    EventType type, long timestamp, List<Object> delta, Object rawEvent) implements BaseEvent {

  public StateDeltaEvent() {
    this(EventType.STATE_DELTA, System.currentTimeMillis(), List.of(), null);
  }
}
