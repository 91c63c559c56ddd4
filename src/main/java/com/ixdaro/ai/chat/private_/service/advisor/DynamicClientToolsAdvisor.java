package com.ixdaro.ai.chat.private_.service.advisor;

import com.ixdaro.ai.chat.private_.service.ConversationClientToolsRegistry;
import com.ixdaro.ai.chat.private_.service.LockingToolIndex;
import com.ixdaro.ai.chat.private_.service.toolcallback.ClientToolCallback;
import com.ixdaro.ai.chat.private_.service.toolcallback.RequestToolHolder;
import com.ixdaro.ai.common.private_.constants.ToolSearchConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.springframework.ai.chat.client.ChatClientRequest;
import org.springframework.ai.chat.client.ChatClientResponse;
import org.springframework.ai.chat.client.advisor.api.CallAdvisor;
import org.springframework.ai.chat.client.advisor.api.CallAdvisorChain;
import org.springframework.ai.chat.messages.Message;
import org.springframework.ai.chat.messages.ToolResponseMessage;
import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.ai.model.tool.ToolCallingChatOptions;
import org.springframework.ai.tool.ToolCallback;
import org.springframework.ai.tool.definition.ToolDefinition;
import org.springframework.ai.tool.toolsearch.ToolReference;
import org.springframework.lang.NonNull;

/**
 * Merges the client tools registered for a conversation into the {@code ToolCallingChatOptions}
 * of a prompt at request time, so the model can call them.
 *
 * <p>With tool search indexing enabled, it re-indexes the client tools together with the static
 * server tools, and advertises only the client tools a {@code toolSearchTool} result named.
 * Otherwise every client tool of the conversation is advertised at each call.
 */
public class DynamicClientToolsAdvisor implements CallAdvisor {

  /** The registry of the client tools of the conversations. */
  private final ConversationClientToolsRegistry conversationClientToolsRegistry;

  /** The conversation whose client tools are resolved from the registry. */
  private final String conversationId;

  /**
   * The tools carried verbatim for this request, bound with the prompt's client tools so a call
   * to any of them is resolved — and gated — by the authorizer.
   */
  private final RequestToolHolder requestToolHolder;

  /**
   * The tool search re-indexing setup, or a disabled one: the client tools are advertised at each
   * call then.
   */
  private final ToolSearchIndexing toolSearchIndexing;

  /** The execution order of the advisor within the chain. */
  private final int order;

  /**
   * Whether the {@code toolSearchTool} results of every turn of the prompt keep naming the client
   * tools to advertise, rather than only those of the last one.
   */
  private final boolean referenceToolNameAccumulation;

  /**
   * Creates an advisor with the tool search re-indexing disabled and no reference accumulation.
   *
   * @param conversationClientToolsRegistry the registry of the client tools.
   * @param conversationId the conversation whose client tools to resolve from the registry.
   * @param requestToolHolder the holder that resolves a tool of the request by its name.
   */
  public DynamicClientToolsAdvisor(
      ConversationClientToolsRegistry conversationClientToolsRegistry,
      String conversationId,
      RequestToolHolder requestToolHolder) {
    // Disabled re-indexing: every client tool of the conversation is advertised at each call.
    this(
        conversationClientToolsRegistry,
        conversationId,
        requestToolHolder,
        ToolSearchIndexing.disabled(),
        ToolSearchConstants.clientToolsAdvisorOrder(Integer.MIN_VALUE + 300),
        false);
  }

  /**
   * Creates an advisor.
   *
   * @param conversationClientToolsRegistry the registry of the client tools.
   * @param conversationId the conversation whose client tools to resolve from the registry.
   * @param requestToolHolder the holder that resolves a tool of the request by its name.
   * @param toolSearchIndexing the tool search re-indexing setup.
   * @param order the execution order of the advisor within the chain.
   * @param referenceToolNameAccumulation whether the tool search results of every turn count.
   */
  public DynamicClientToolsAdvisor(
      final ConversationClientToolsRegistry conversationClientToolsRegistry,
      final String conversationId,
      final RequestToolHolder requestToolHolder,
      final ToolSearchIndexing toolSearchIndexing,
      final int order,
      final boolean referenceToolNameAccumulation) {
    this.conversationClientToolsRegistry = conversationClientToolsRegistry;
    this.conversationId = conversationId;
    this.requestToolHolder = requestToolHolder;
    this.toolSearchIndexing = toolSearchIndexing;
    this.order = order;
    this.referenceToolNameAccumulation = referenceToolNameAccumulation;
  }

  @Override
  public @NonNull String getName() {
    return "DynamicClientToolsAdvisor";
  }

  @Override
  public int getOrder() {
    return this.order;
  }

  @Override
  public @NonNull ChatClientResponse adviseCall(
      final @NonNull ChatClientRequest chatClientRequest,
      final @NonNull CallAdvisorChain callAdvisorChain) {
    // Without ToolCallingChatOptions the request passes unchanged. Nothing is then bound into or
    // disclosed to the RequestToolHolder.
    if (!(chatClientRequest.prompt().getOptions() instanceof ToolCallingChatOptions options)) {
      return callAdvisorChain.nextCall(chatClientRequest);
    }
    final List<ToolCallback> existing =
        Objects.requireNonNullElse(options.getToolCallbacks(), List.of());
    // Client callbacks already in the options are dropped, so the registry list replaces them
    // rather than adding duplicates.
    final List<ToolCallback> nonClientTools =
        existing.stream().filter(tool -> !(tool instanceof ClientToolCallback)).toList();
    // The registry is read at every call, so client tools registered mid-conversation are picked
    // up.
    final List<ToolCallback> freshClientTools = this.conversationClientToolsRegistry.get(this.conversationId);
    final List<ToolCallback> clientToolsToAdvertise;
    // A non-null index switches to tool search mode, where client tools must be found before being
    // advertised.
    if (this.toolSearchIndexing.lockingToolIndex() != null) {
      // Every registered client tool is re-indexed, not only the advertised ones, so a search can
      // find a tool not yet named.
      this.reindexClientTools(freshClientTools);
      final Set<String> foundToolNames =
          extractFoundToolNames(chatClientRequest.prompt().getInstructions());
      // With no search result in the prompt, no client tool is advertised at all.
      clientToolsToAdvertise =
          freshClientTools.stream()
              .filter(tool -> foundToolNames.contains(tool.getToolDefinition().name()))
              .toList();
    } else {
      clientToolsToAdvertise = freshClientTools;
    }
    // Non-client tools keep their place ahead of the advertised client tools.
    final List<ToolCallback> freshTools = new ArrayList<>(nonClientTools);
    freshTools.addAll(clientToolsToAdvertise);

    // Bind every client tool of the registry, not only the advertised ones, so that a call to an
    // unadvertised one is still resolved by RequestToolHolder.resolve and then gated.
    this.requestToolHolder.bindAdditional(freshClientTools);
    // Only the advertised client tools count as disclosed to the model.
    this.requestToolHolder.discloseClientTools(clientToolsToAdvertise);
    // mutate keeps every other option and replaces only the tool callbacks.
    final ToolCallingChatOptions refreshedOptions = options.mutate().toolCallbacks(freshTools).build();
    // The context is carried over, so later advisors see the same context entries.
    final ChatClientRequest refreshedRequest =
        ChatClientRequest.builder()
            .prompt(new Prompt(chatClientRequest.prompt().getInstructions(), refreshedOptions))
            .context(chatClientRequest.context())
            .build();
    return callAdvisorChain.nextCall(refreshedRequest);
  }

  /**
   * Reindexes the static tools of the server together with the client tools of the registry, if
   * the conversation is still registered.
   */
  private void reindexClientTools(final List<ToolCallback> freshClientTools) {
    final List<ToolReference> freshClientToolReferences =
        freshClientTools.stream().map(DynamicClientToolsAdvisor::toReference).toList();
    final List<ToolReference> allReferences =
        new ArrayList<>(this.toolSearchIndexing.staticServerToolReferences());
    // Static server references come before the client ones in the rebuilt index.
    allReferences.addAll(freshClientToolReferences);
    this.toolSearchIndexing
        .lockingToolIndex()
        .reindexIfRegistered(
            this.conversationId,
            allReferences,
            this.toolSearchIndexing.conversationIsRegistered());
  }

  /** The reference of a client tool: the name and description of its {@code ToolDefinition}. */
  private static ToolReference toReference(ToolCallback tool) {
    final ToolDefinition definition = tool.getToolDefinition();
    return ToolReference.builder()
        .toolName(definition.name())
        .summary(definition.description())
        .build();
  }

  /**
   * The tool names disclosed by the {@code toolSearchTool} responses of the instructions.
   *
   * @return the names found by the last turn carrying such responses, or, when the reference
   *     accumulation is enabled, the names found by every such turn; empty when there is none.
   */
  private Set<String> extractFoundToolNames(final List<Message> instructions) {
    // A turn is a tool response message with at least one search response. Messages without one
    // are skipped, so "last" means the last search.
    final List<List<ToolResponseMessage.ToolResponse>> searchesPerTurn =
        instructions.stream()
            .filter(ToolResponseMessage.class::isInstance)
            .map(message -> toolSearchResponses((ToolResponseMessage) message))
            .filter(responses -> !responses.isEmpty())
            .toList();
    if (searchesPerTurn.isEmpty()) {
      return Set.of();
    }
    // For example, turn 1 finds a and b and turn 2 finds c. Without accumulation this yields {c};
    // with it, {a, b, c}.
    final List<List<ToolResponseMessage.ToolResponse>> effective =
        this.referenceToolNameAccumulation ? searchesPerTurn : List.of(searchesPerTurn.getLast());
    // Parsing reuses the authorizer's rules, so the names advertised here are the names it accepts
    // as disclosed.
    return effective.stream()
        .flatMap(Collection::stream)
        .flatMap(response -> AuthorizingToolCallingManager.searchHits(response).stream())
        .collect(Collectors.toSet());
  }

  /** The {@code toolSearchTool} responses of a tool response message. */
  private static List<ToolResponseMessage.ToolResponse> toolSearchResponses(
      final ToolResponseMessage message) {
    return message.getResponses().stream()
        .filter(
            response ->
                AuthorizingToolCallingManager.TOOL_SEARCH_TOOL_NAME.equalsIgnoreCase(
                    response.name()))
        .toList();
  }

  /**
   * The re-indexing setup of the {@code DynamicClientToolsAdvisor}. A {@code null} index disables
   * the re-indexing, and the client tools of the conversation are advertised at each call.
   *
   * @param lockingToolIndex the index the client tools are re-indexed into, or {@code null}.
   * @param conversationIsRegistered the test of whether a conversation is still registered, which
   *     scopes the re-indexing.
   * @param staticServerToolReferences the static tools of the server, re-indexed together with the
   *     client tools.
   */
  public record ToolSearchIndexing(
      @Nullable LockingToolIndex lockingToolIndex,
      Predicate<String> conversationIsRegistered,
      List<ToolReference> staticServerToolReferences) {

    /**
     * @return a disabled re-indexing: no index, every conversation deemed registered, and no
     *     static server tools.
     */
    public static ToolSearchIndexing disabled() {
      // The predicate accepts every id, but with a null index no re-indexing runs.
      return new ToolSearchIndexing(null, id -> true, List.of());
    }
  }

}
