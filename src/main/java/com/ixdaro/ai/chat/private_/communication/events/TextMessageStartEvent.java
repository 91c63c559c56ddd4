/*
 * TEXT_MESSAGE_START event opening a message with its id and Role; emitTextMessage sends it first,
 * then content and end under that id.
 */
package com.ixdaro.ai.chat.private_.communication.events;

import com.ixdaro.ai.chat.private_.communication.messages.Role;

public record TextMessageStartEvent(EventType type, long timestamp, String messageId, Role role, Object rawEvent)
    implements BaseEvent {

  public TextMessageStartEvent(final String messageId, final Role role) {
    this(EventType.TEXT_MESSAGE_START, System.currentTimeMillis(), messageId, role, null);
  }
}
