/*
 * Wraps another chat memory and drops assistant messages with no text, no tool calls and no media
 * before adding, while reads and clears pass straight to the delegate.
 */
package com.ixdaro.ai.chat.private_.service;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.ai.chat.memory.ChatMemory;
import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.messages.Message;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@RequiredArgsConstructor
public class EmptyMessageFilteringChatMemory implements ChatMemory {
  private final ChatMemory delegate;

  @Override
  public void add(final String conversationId, final List<Message> messages) {
    var nonEmptyMessages =
        messages.stream().filter(message -> !isEmptyAssistantMessage(message)).toList();
    // When every message was filtered out, the delegate is not called at all, so it never receives
    // an empty list.
    if (!nonEmptyMessages.isEmpty()) {
      delegate.add(conversationId, nonEmptyMessages);
    }
  }

  @Override
  public List<Message> get(final String conversationId) {
    return delegate.get(conversationId);
  }

  @Override
  public void clear(final String conversationId) {
    delegate.clear(conversationId);
  }

  private static boolean isEmptyAssistantMessage(final Message message) {
    // Only assistant messages can be dropped, and only when all three parts are missing; blank
    // text alone keeps a message with tool calls.
    return message instanceof AssistantMessage assistantMessage
        && !StringUtils.hasText(assistantMessage.getText())
        && !assistantMessage.hasToolCalls()
        && CollectionUtils.isEmpty(assistantMessage.getMedia());
  }
}
