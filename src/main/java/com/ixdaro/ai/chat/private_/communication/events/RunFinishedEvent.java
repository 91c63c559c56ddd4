/*
 * RUN_FINISHED event: the short constructor takes threadId first, the reverse of emitRunFinished's
 * parameters, and leaves result null.
 */
package com.ixdaro.ai.chat.private_.communication.events;

public record RunFinishedEvent(
    EventType type,
    long timestamp,
    String threadId,
    String runId,
    Object result,
    Object rawEvent)
    implements BaseEvent {

  public RunFinishedEvent(final String threadId, final String runId) {
    this(EventType.RUN_FINISHED, System.currentTimeMillis(), threadId, runId, null, null);
  }
}
