package com.ixdaro.ai.chat.private_.communication.events;

/**
 * An AG-UI event sent to the client. Each event is a record serialised as it is, so its
 * components (type, timestamp, payload, rawEvent) are the wire fields.
 */
public interface BaseEvent {

  /** The AG-UI type of this event. */
  EventType type();
}
