/*
 * RUN_STARTED event: the short constructor takes threadId before runId, the reverse of
 * EventEmitter.emitRunStart's parameters.
 */
package com.ixdaro.ai.chat.private_.communication.events;

public record RunStartedEvent(
    EventType type, long timestamp, String threadId, String runId, Object rawEvent)
    implements BaseEvent {

  public RunStartedEvent(final String threadId, final String runId) {
    this(EventType.RUN_STARTED, System.currentTimeMillis(), threadId, runId, null);
  }
}
