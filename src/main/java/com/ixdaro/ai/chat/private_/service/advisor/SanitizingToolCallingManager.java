package com.ixdaro.ai.chat.private_.service.advisor;

import com.ixdaro.ai.chat.private_.service.utils.GoogleGenAiSchemaNormalizer;
import com.ixdaro.ai.chat.private_.service.utils.JacksonUtils;
import com.ixdaro.ai.chat.private_.service.utils.LoggerUtils;

import java.util.List;
import java.util.Map;

import lombok.Getter;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.messages.Message;
import org.springframework.ai.chat.messages.ToolResponseMessage;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.chat.model.Generation;
import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.ai.model.tool.DefaultToolExecutionResult;
import org.springframework.ai.model.tool.ToolCallingChatOptions;
import org.springframework.ai.model.tool.ToolCallingManager;
import org.springframework.ai.model.tool.ToolExecutionResult;
import org.springframework.ai.tool.definition.DefaultToolDefinition;
import org.springframework.ai.tool.definition.ToolDefinition;

import tools.jackson.core.JacksonException;

/**
 * Repairs what passes between the model and the tools, delegating to the wrapped manager so the
 * full tool-call workflow still runs:
 *
 * <ul>
 *   <li>On the way in ({@link #executeToolCalls}), each tool call's raw arguments get their
 *       unescaped control characters escaped before the wrapped manager parses them.
 *   <li>On the way out, for GoogleGenAi chat options, every tool result that is not a JSON document
 *       is wrapped as {@code {"result": ...}}, unless the result is returned directly.
 *   <li>For GoogleGenAi chat options, {@link #resolveToolDefinitions} rewrites the advertised
 *       {@code inputSchema} via {@link GoogleGenAiSchemaNormalizer}; every other provider gets the
 *       schema untouched.
 * </ul>
 */
public class SanitizingToolCallingManager implements ToolCallingManager {

  /**
   * Name of GoogleGenAi's chat-options class, compared by name so no class of GoogleGenAi needs to
   * be on the classpath.
   */
  private static final String GOOGLE_GEN_AI_CHAT_OPTIONS_CLASS_NAME =
      "org.springframework.ai.google.genai.GoogleGenAiChatOptions";

  @Getter private final ToolCallingManager delegate;

  public SanitizingToolCallingManager(final ToolCallingManager delegate) {
    this.delegate = delegate;
  }

  /**
   * Resolves the prompt's tool definitions through the wrapped manager, then normalises their
   * advertised input schemas when the options target GoogleGenAi. Everything else — names,
   * descriptions, the resolution side effects — comes from the delegate.
   */
  @Override
  @NonNull
  public List<ToolDefinition> resolveToolDefinitions(
      @NonNull final ToolCallingChatOptions options) {
    final var toolDefinitions = delegate.resolveToolDefinitions(options);
    // Other providers get the delegate's list unchanged.
    if (!targetsGoogleGenAi(options)) {
      return toolDefinitions;
    }
    return toolDefinitions.stream().map(SanitizingToolCallingManager::normalizeInputSchema).toList();
  }

  /**
   * Whether the target chat options are GoogleGenAi's, matched by name across the class hierarchy.
   */
  private static boolean targetsGoogleGenAi(@Nullable final Object options) {
    if (options == null) {
      return false;
    }
    // Superclasses are walked so that a subclass of the options still matches; interfaces are not
    // checked.
    for (var optionsClass = options.getClass(); optionsClass != null; optionsClass = optionsClass.getSuperclass()) {
      if (GOOGLE_GEN_AI_CHAT_OPTIONS_CLASS_NAME.equals(optionsClass.getName())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns {@code toolDefinition} with its {@code inputSchema} normalised by
   * {@link GoogleGenAiSchemaNormalizer}, or unchanged when normalising changes nothing.
   */
  private static ToolDefinition normalizeInputSchema(final ToolDefinition toolDefinition) {
    final String inputSchema = toolDefinition.inputSchema();
    final String normalizedInputSchema = GoogleGenAiSchemaNormalizer.normalize(inputSchema);
    // An unchanged schema returns the original definition instance. A changed one is rebuilt from
    // the name, the description and the new schema only.
    if (normalizedInputSchema.equals(inputSchema)) {
      return toolDefinition;
    }
    return DefaultToolDefinition.builder()
        .name(toolDefinition.name())
        .description(toolDefinition.description())
        .inputSchema(normalizedInputSchema)
        .build();
  }

  @Override
  @NonNull
  public ToolExecutionResult executeToolCalls(
      @NonNull final Prompt prompt, @NonNull final ChatResponse chatResponse) {
    // Arguments are sanitized before the delegate parses them.
    final var toolExecutionResult = delegate.executeToolCalls(prompt, sanitize(chatResponse));

    // On GoogleGenAi, make every tool result a JSON document, unless the result is returned
    // directly instead of going back to the model.
    if (targetsGoogleGenAi(prompt.getOptions()) && !toolExecutionResult.returnDirect()) {
      return jsonToolResponses(toolExecutionResult);
    }
    return toolExecutionResult;
  }

  /**
   * Returns {@code toolExecutionResult} with every tool result made a JSON document (see {@link
   * #jsonToolResponses(Message)}), reusing the original result — including its {@code returnDirect}
   * — when nothing needed rewriting.
   */
  private static ToolExecutionResult jsonToolResponses(
      final ToolExecutionResult toolExecutionResult) {
    final List<Message> conversationHistory = toolExecutionResult.conversationHistory();
    final List<Message> jsonConversationHistory =
        conversationHistory.stream().map(SanitizingToolCallingManager::jsonToolResponses).toList();
    // Messages are compared by identity, so a new result is built only when some message was
    // actually replaced; otherwise the original result object is returned.
    for (int messageIndex = 0; messageIndex < jsonConversationHistory.size(); messageIndex++) {
      if (jsonConversationHistory.get(messageIndex) != conversationHistory.get(messageIndex)) {
        return DefaultToolExecutionResult.builder()
            .conversationHistory(jsonConversationHistory)
            .returnDirect(toolExecutionResult.returnDirect())
            .build();
      }
    }
    return toolExecutionResult;
  }

  /**
   * Returns {@code message} with its {@link ToolResponseMessage} responses rewritten so each {@link
   * ToolResponseMessage.ToolResponse#responseData()} is a valid JSON document, or unchanged when it
   * is not a tool response message or every response already is.
   */
  private static Message jsonToolResponses(final Message message) {
    if (message instanceof ToolResponseMessage toolResponseMessage) {
      final List<ToolResponseMessage.ToolResponse> toolResponses = toolResponseMessage.getResponses();
      final List<ToolResponseMessage.ToolResponse> jsonToolResponses =
          toolResponses.stream()
              .map(
                  toolResponse ->
                      new ToolResponseMessage.ToolResponse(
                          toolResponse.id(),
                          toolResponse.name(),
                          jsonResponseData(toolResponse.responseData())))
              .toList();
      // ToolResponse compares by value, so when every response was already JSON the original
      // message, with its metadata, is kept.
      if (jsonToolResponses.equals(toolResponses)) {
        return message;
      }
      return ToolResponseMessage.builder()
          .responses(jsonToolResponses)
          .metadata(toolResponseMessage.getMetadata())
          .build();
    }
    return message;
  }

  /**
   * Returns {@code responseData}, or a JSON object wrapping it as {@code {"result":"…"}} when it is
   * not a valid JSON document. A {@code null} result is wrapped as an empty string.
   */
  private static String jsonResponseData(@Nullable final String responseData) {
    if (responseData != null) {
      try {
        // The text is parsed only to validate it; the original string is returned, not
        // re-serialised. A bare number or a quoted string already parses and is kept, while text
        // such as hello becomes {"result":"hello"}.
        JacksonUtils.OBJECT_MAPPER.readValue(responseData, Object.class);
        return responseData;
      } catch (JacksonException e) {
        LoggerUtils.CHAT_LOGGER
            .atDebug()
            .log(() -> "Wrapping a tool result that is not a JSON document: " + e.getMessage());
      }
    }
    // A null result becomes {"result":""}.
    return JacksonUtils.OBJECT_MAPPER.writeValueAsString(
        Map.of("result", responseData == null ? "" : responseData));
  }

  /** Returns {@code chatResponse} with any tool call's raw arguments sanitized, when needed. */
  private static ChatResponse sanitize(final ChatResponse chatResponse) {
    final List<Generation> original = chatResponse.getResults();
    final List<Generation> sanitized = original.stream().map(SanitizingToolCallingManager::sanitizeGeneration).toList();
    // An unchanged generation comes back as the same object, so identity tells whether anything
    // was rewritten.
    for (int i = 0; i < sanitized.size(); i++) {
      if (sanitized.get(i) != original.get(i)) {
        return new ChatResponse(sanitized, chatResponse.getMetadata());
      }
    }
    return chatResponse;
  }

  /** Returns {@code generation} with a sanitized assistant message, when needed. */
  private static Generation sanitizeGeneration(final Generation generation) {
    final AssistantMessage message = generation.getOutput();
    final AssistantMessage sanitized = sanitizeMessage(message);
    if (sanitized == message) {
      return generation;
    }
    return new Generation(sanitized, generation.getMetadata());
  }

  /** Returns {@code message} rebuilt with sanitized tool calls, or unchanged when it has none. */
  private static AssistantMessage sanitizeMessage(final AssistantMessage message) {
    // A message without tool calls is returned as is, so its generation keeps its identity.
    if (!message.hasToolCalls()) {
      return message;
    }
    // The message is rebuilt rather than modified: its text, metadata and media are copied
    // alongside the sanitized calls.
    final AssistantMessage.Builder<?> builder = AssistantMessage.builder();
    if (message.getText() != null) {
      builder.content(message.getText());
    }
    builder
        .properties(message.getMetadata())
        .toolCalls(message.getToolCalls().stream().map(SanitizingToolCallingManager::sanitizeToolCall).toList())
        .media(message.getMedia());
    return builder.build();
  }

  /** Returns {@code toolCall} with sanitized arguments, when the raw ones needed it. */
  private static AssistantMessage.ToolCall sanitizeToolCall(final AssistantMessage.ToolCall toolCall) {
    final String sanitized = sanitizeArguments(toolCall);
    // Equal arguments keep the original call object, which lets the identity checks above skip
    // rebuilding.
    if (sanitized.equals(toolCall.arguments())) {
      return toolCall;
    }
    // The id, type and name are kept, so the responses still pair with this call.
    return new AssistantMessage.ToolCall(toolCall.id(), toolCall.type(), toolCall.name(), sanitized);
  }

  /** Returns the tool call's arguments with their unescaped control characters escaped. */
  private static String sanitizeArguments(final AssistantMessage.ToolCall toolCall) {
    return JacksonUtils.escapeUnescapedControlChars(toolCall.arguments(), toolCall.name());
  }
}
