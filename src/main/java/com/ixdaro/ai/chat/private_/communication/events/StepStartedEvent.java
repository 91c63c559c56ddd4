/*
 * STEP_STARTED event naming a step; EventEmitter.emitStepStart passes its message argument as the
 * step name.
 */
package com.ixdaro.ai.chat.private_.communication.events;

public record StepStartedEvent(EventType type, long timestamp, String stepName, Object rawEvent)
        implements BaseEvent {

  public StepStartedEvent(final String stepName) {
    this(EventType.STEP_STARTED, System.currentTimeMillis(), stepName, null);
  }
}
