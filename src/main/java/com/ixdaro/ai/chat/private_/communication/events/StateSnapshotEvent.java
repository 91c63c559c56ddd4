/*
 * STATE_SNAPSHOT event carrying a string-keyed state map, timestamped when constructed, with
 * rawEvent left null.
 */
package com.ixdaro.ai.chat.private_.communication.events;

import java.util.Map;

public record StateSnapshotEvent(
    EventType type, long timestamp, Map<String, Object> snapshot, Object rawEvent)
    implements BaseEvent {

  public StateSnapshotEvent(final Map<String, Object> snapshot) {
    this(EventType.STATE_SNAPSHOT, System.currentTimeMillis(), snapshot, null);
  }
}
