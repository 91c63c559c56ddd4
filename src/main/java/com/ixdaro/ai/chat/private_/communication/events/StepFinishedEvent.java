/*
 * STEP_FINISHED event naming a step; EventEmitter.emitStepFinished passes its message argument as
 * the step name.
 */
package com.ixdaro.ai.chat.private_.communication.events;

public record StepFinishedEvent(EventType type, long timestamp, String stepName, Object rawEvent)
        implements BaseEvent {

  public StepFinishedEvent(final String stepName) {
    this(EventType.STEP_FINISHED, System.currentTimeMillis(), stepName, null);
  }
}
