package com.ixdaro.ai.chat.private_.toolbox;

import com.ixdaro.ai.chat.private_.components.ConversationLookupResult;
import com.ixdaro.ai.chat.private_.service.toolcallback.ToolCapability;
import com.ixdaro.ai.chat.private_.service.utils.LoggerUtils;
import com.ixdaro.ai.chat.private_.toolbox.utils.ToolsUtils;

import lombok.RequiredArgsConstructor;

import org.springframework.ai.chat.memory.ChatMemory;
import org.springframework.ai.chat.memory.MessageWindowChatMemory;
import org.springframework.ai.chat.model.ToolContext;
import org.springframework.ai.tool.annotation.Tool;

/**
 * MCP tool managing the chat history.
 */
@RequiredArgsConstructor
public class ChatHistoryHandler {

  private final ChatMemory chatMemory;

  /**
   * Clears the chat history of the calling conversation, so the model forgets the past exchanges
   * from that point on.
   */
  @ToolCapability("read")
  @Tool(
      name = "clearHistory",
      description = "Clear message history")
  public ConversationLookupResult clearHistory(final ToolContext toolContext) {
    // The id may be null when the tool context carries none; the check below handles that case.
    String conversationId = ToolsUtils.retrieveConversationId(toolContext);
    LoggerUtils.CHAT_LOGGER.atInfo().log(() -> "Clearing history for conversation "+conversationId);

    // Anything but a loaded conversation is reported as not found.
    ConversationLookupResult result;
    // Only a MessageWindowChatMemory can be inspected here. Any other ChatMemory, a null id, or a
    // conversation with no messages reports NOT_FOUND without clearing anything. Only a non-empty
    // conversation is cleared and reported FOUND.
    if (!(chatMemory instanceof MessageWindowChatMemory)
        || conversationId == null
        || chatMemory.get(conversationId).isEmpty()) {
      result = ConversationLookupResult.NOT_FOUND;
    } else {
      chatMemory.clear(conversationId);
      result = ConversationLookupResult.FOUND;
    }

    return result;
  }
}
