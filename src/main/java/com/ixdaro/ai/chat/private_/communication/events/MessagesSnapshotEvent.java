/*
 * MESSAGES_SNAPSHOT event carrying a message list; the one-argument constructor stamps the current
 * epoch milliseconds and leaves rawEvent null.
 */
package com.ixdaro.ai.chat.private_.communication.events;

import com.ixdaro.ai.chat.private_.communication.messages.BaseMessage;

import java.util.List;

public record MessagesSnapshotEvent(EventType type, long timestamp, List<BaseMessage> messages, Object rawEvent)
    implements BaseEvent {

  public MessagesSnapshotEvent(final List<BaseMessage> messages) {
    this(EventType.MESSAGES_SNAPSHOT, System.currentTimeMillis(), messages, null);
  }
}
