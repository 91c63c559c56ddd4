/*
 * Gathers every server-side tool, builds the advisor chain, and bakes both into one delegate
 * client at construction; after that, each request method simply forwards to it. Tools come from
 * the toolset's providers, from the chat-history handler's annotated methods, and, if the UI
 * version allows, from the auto-explain page tool. Each tool is then wrapped so its calls emit
 * AG-UI events. The same wrapped list serves as the model's default tools and as the search
 * references handed to the dynamic client-tools advisor.
 */
package com.ixdaro.ai.chat.private_.service;

import com.ixdaro.activepivot.core.intf.internal.security.IContextValuePropagator;
import com.ixdaro.ai.chat.private_.communication.events.BaseEvent;
import com.ixdaro.ai.chat.private_.components.UiVersion;
import com.ixdaro.ai.chat.private_.service.advisor.DynamicClientToolsAdvisor;
import com.ixdaro.ai.chat.private_.service.advisor.FrontendToolCallBatchingAdvisor;
import com.ixdaro.ai.chat.private_.service.advisor.RequestToolBindingAdvisor;
import com.ixdaro.ai.chat.private_.service.toolcallback.AgUiToolCallback;
import com.ixdaro.ai.chat.private_.service.toolcallback.RequestToolHolder;
import com.ixdaro.ai.chat.private_.toolbox.AutoExplainPagePayloadTool;
import com.ixdaro.ai.chat.private_.toolbox.ChatHistoryHandler;
import com.ixdaro.ai.common.private_.constants.ToolSearchConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import lombok.NonNull;

import org.jspecify.annotations.Nullable;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.client.advisor.MessageChatMemoryAdvisor;
import org.springframework.ai.chat.client.advisor.api.Advisor;
import org.springframework.ai.chat.memory.ChatMemory;
import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.ai.tool.ToolCallback;
import org.springframework.ai.tool.method.MethodToolCallbackProvider;
import org.springframework.ai.tool.toolsearch.ToolReference;

/**
 * LLM client backed by a {@link ChatClient}, configuring advisors, default system prompt, and tool
 * callbacks from the conversation id and a {@link ChatToolset}.
 */
public class UiChatClient implements ChatClient {
  /**
   * Built once in the constructor. Every request started here therefore carries the same advisors,
   * system prompt and tool set.
   */
  private final ChatClient delegate;

  /**
   * Dynamic-client-tools advisor wiring: the conversation's {@link ConversationClientToolsRegistry
   * registry} handle, the {@code conversationId} its state is keyed under, and the per-conversation
   * {@link LockingToolIndex tool index} with its "is the conversation still registered" check.
   */
  public record ConversationClientTools(
      ConversationClientToolsRegistry conversationClientToolsRegistry,
      String conversationId,
      @Nullable LockingToolIndex lockingToolIndex,
      Predicate<String> conversationIsRegistered) {}

  /**
   * {@code ToolSearch} advisor settings: {@code advisorOrder} anchors the request-binding and
   * client-tools advisors' orders, and {@code referenceToolNameAccumulation} enables the
   * client-tools advisor's reference accumulation.
   */
  public record ToolSearchAdvisorSettings(
      int advisorOrder, boolean referenceToolNameAccumulation) {

    /** The default settings. */
    public static ToolSearchAdvisorSettings defaults() {
      // The anchor passes unchanged to ToolSearchConstants, which derives the request-binding and
      // client-tools advisor orders from it. Reference accumulation is off by default.
      return new ToolSearchAdvisorSettings(Integer.MIN_VALUE + 300, false);
    }
  }

  /**
   * Builds the delegate {@link ChatClient} with the chat memory advisor, the {@code ToolSearch}
   * request-binding and dynamic client-tools advisors when the toolset has a {@link
   * RequestToolHolder}, and the frontend tool-call batching advisor when one is given.
   */
  public UiChatClient(
      final ChatClient.Builder chatClientBuilder,
      final ChatMemory chatMemory,
      final String systemPrompt,
      final ChatToolset chatToolset,
      final ConversationClientTools conversationClientTools,
      final ToolSearchAdvisorSettings toolSearchAdvisorSettings,
      @Nullable final FrontendToolCallBatchingAdvisor frontendToolCallBatchingAdvisor) {
    // The advisor reads and writes memory through the filtering wrapper. ChatHistoryHandler below
    // is given the unwrapped chatMemory instead.
    final MessageChatMemoryAdvisor memoryAdvisor =
        MessageChatMemoryAdvisor.builder(new EmptyMessageFilteringChatMemory(chatMemory)).build();

    final ChatHistoryHandler chatHistoryHandler = new ChatHistoryHandler(chatMemory);
    // Computed once and used twice: as default tools and as ToolSearch references. The model's
    // tools and the indexed references therefore share names and descriptions.
    final List<ToolCallback> allToolCallbackProviders = getToolCallbacks(chatToolset, chatHistoryHandler);
    final List<Advisor> advisors = new ArrayList<>();
    advisors.add(memoryAdvisor);
    final RequestToolHolder requestToolHolder = chatToolset.requestToolHolder();
    // Without a RequestToolHolder, neither ToolSearch advisor is added; only memory, and batching
    // if given, remain.
    if (requestToolHolder != null) {
      advisors.add(
          new RequestToolBindingAdvisor(
              requestToolHolder,
              ToolSearchConstants.requestBindingAdvisorOrder(
                  toolSearchAdvisorSettings.advisorOrder())));
      // The references are built from the wrapped callbacks. Their names and descriptions come
      // from each wrapper's getToolDefinition().
      advisors.add(
          new DynamicClientToolsAdvisor(
              conversationClientTools.conversationClientToolsRegistry(),
              conversationClientTools.conversationId(),
              requestToolHolder,
              new DynamicClientToolsAdvisor.ToolSearchIndexing(
                  conversationClientTools.lockingToolIndex(),
                  conversationClientTools.conversationIsRegistered(),
                  // References of the server-side tools.
                  toReferences(allToolCallbackProviders)),
              ToolSearchConstants.clientToolsAdvisorOrder(
                  toolSearchAdvisorSettings.advisorOrder()),
              toolSearchAdvisorSettings.referenceToolNameAccumulation()));
    }
    // Batching is optional; a null advisor is simply left out of the chain.
    if (frontendToolCallBatchingAdvisor != null) {
      advisors.add(frontendToolCallBatchingAdvisor);
    }
    this.delegate =
        chatClientBuilder
            .defaultAdvisors(advisors)
            .defaultSystem(systemPrompt)
            .defaultTools(allToolCallbackProviders)
            .build();
  }

  /**
   * Builds one {@link ToolReference} per tool callback, with the same name and description the
   * model sees.
   */
  private static List<ToolReference> toReferences(final List<ToolCallback> toolCallbacks) {
    // Yields one reference per callback in list order. Duplicate names are kept as they are.
    return toolCallbacks.stream()
        .map(
            tool ->
                ToolReference.builder()
                    .toolName(tool.getToolDefinition().name())
                    .summary(tool.getToolDefinition().description())
                    .build())
        .toList();
  }

  private static List<ToolCallback> getToolCallbacks(
          final ChatToolset chatToolset, final ChatHistoryHandler chatHistoryHandler) {
    final List<ToolCallback> allToolCallbacks = new ArrayList<>();
    // Flattens each provider's callback array into one list, keeping provider order.
    chatToolset.toolCallbackProviders()
        .forEach(toolProvider -> allToolCallbacks.addAll(Arrays.asList(toolProvider.getToolCallbacks())));
    addToolsOf(allToolCallbacks, chatHistoryHandler);

    final UiVersion uiVersion = chatToolset.uiVersion();
    final AutoExplainPagePayloadTool autoExplainPagePayloadTool = chatToolset.autoExplainPagePayloadTool();
    // All three conditions must hold. A null version or missing tool excludes it. A UI version
    // equal to MINIMAL_UI_VERSION gives compareTo 0 and is included.
    if (uiVersion != null
        && autoExplainPagePayloadTool != null
        && uiVersion.compareTo(AutoExplainPagePayloadTool.MINIMAL_UI_VERSION) >= 0) {
      addToolsOf(allToolCallbacks, autoExplainPagePayloadTool);
    }
    // Wrapping comes last, so chat-history and auto-explain tools emit through the same propagator
    // and event consumer as provider tools. The consumer may be null.
    return wrapWithAgUiEvents(allToolCallbacks, chatToolset.contextValuePropagator(), chatToolset.baseEventConsumer());
  }

  @Override
  @NonNull
  public ChatClient.ChatClientRequestSpec prompt() {
    // Forwards to the delegate, so the default advisors and tools apply to this request.
    return delegate.prompt();
  }

  @Override
  @NonNull
  public ChatClient.ChatClientRequestSpec prompt(@NonNull final Prompt prompt) {
    return delegate.prompt(prompt);
  }

  @Override
  @NonNull
  public ChatClient.ChatClientRequestSpec prompt(@NonNull final String content) {
    return delegate.prompt(content);
  }

  @Override
  @NonNull
  public ChatClient.Builder mutate() {
    // Returns the delegate's builder. What it builds is a plain ChatClient, not a UiChatClient.
    return delegate.mutate();
  }

  private static void addToolsOf(final List<ToolCallback> toolCallbacks, final Object toolObject) {
    // MethodToolCallbackProvider turns the object's tool-annotated methods into callbacks. The
    // returned array is appended after what is already in the list.
    toolCallbacks.addAll(Arrays.asList(
        MethodToolCallbackProvider.builder().toolObjects(toolObject).build().getToolCallbacks()));
  }

  private static List<ToolCallback> wrapWithAgUiEvents(
      final List<ToolCallback> toolCallbacks,
      final IContextValuePropagator contextValuePropagator,
      @Nullable final Consumer<BaseEvent> baseEventConsumer) {
    // The explicit type witness makes toList() produce List<ToolCallback> rather than
    // List<AgUiToolCallback>.
    return toolCallbacks.stream()
        .<ToolCallback>map(callback -> new AgUiToolCallback(callback, contextValuePropagator, baseEventConsumer)).toList();
  }
}
