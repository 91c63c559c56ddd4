package com.ixdaro.ai.chat.private_.service.advisor;

import com.ixdaro.ai.chat.private_.service.PendingToolCallRegistry;
import com.ixdaro.ai.chat.private_.service.toolcallback.ClientToolCallback;
import com.ixdaro.ai.chat.private_.service.toolcallback.FrontendToolCallBatch;
import com.ixdaro.ai.chat.private_.service.utils.LoggerUtils;

import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.springframework.ai.chat.client.ChatClientRequest;
import org.springframework.ai.chat.client.ChatClientResponse;
import org.springframework.ai.chat.client.advisor.api.CallAdvisor;
import org.springframework.ai.chat.client.advisor.api.CallAdvisorChain;
import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.chat.model.Generation;
import org.springframework.lang.NonNull;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * {@code CallAdvisor} that invokes the frontend tool calls carried by the turn the call advisor
 * chain has just produced, and records each invoked call into the turn's
 * {@code FrontendToolCallBatch}.
 *
 * <p>A call the request carries no frontend tool for stays untouched. Before each turn, and when an
 * invocation fails, the calls of the batch still awaiting an answer are removed from it and their
 * pending tool calls are canceled in the {@code PendingToolCallRegistry}.
 */
public class FrontendToolCallBatchingAdvisor implements CallAdvisor {

  /** Execution order of the call advisor within the chain. */
  private static final int ORDER = Integer.MIN_VALUE + 301;

  /** The JSON body a blank {@code ToolCall} argument is normalized to. */
  private static final String NO_ARGUMENTS = "{}";

  /** The batch of the turn, filled by the calls invoked here. */
  private final FrontendToolCallBatch batch;

  /** The frontend tool callbacks of the request, looked up by their tool name. */
  private final List<ClientToolCallback> frontendTools;

  /** The registry the calls of a discarded batch are withdrawn from. */
  private final PendingToolCallRegistry pendingToolCallRegistry;

  /** The conversation of the turn, scoping the invocation of the calls. */
  private final String conversationId;

  /**
   * Creates the advisor of a turn.
   *
   * @param batch the batch of the turn the invoked calls are logged into.
   * @param frontendTools the frontend tool callbacks of the request.
   * @param pendingToolCallRegistry the registry the calls of a discarded batch are withdrawn from.
   * @param conversationId the conversation of the turn.
   */
  public FrontendToolCallBatchingAdvisor(
      final FrontendToolCallBatch batch,
      final List<ClientToolCallback> frontendTools,
      final PendingToolCallRegistry pendingToolCallRegistry,
      final String conversationId) {
    this.batch = batch;
    // This copy stops later changes to the caller's list from affecting lookups. List.copyOf
    // rejects a null list or null elements.
    this.frontendTools = List.copyOf(frontendTools);
    this.pendingToolCallRegistry = pendingToolCallRegistry;
    this.conversationId = conversationId;
  }

  @Override
  public @NonNull String getName() {
    return "FrontendToolCallBatchingAdvisor";
  }

  @Override
  public int getOrder() {
    return ORDER;
  }

  @Override
  public @NonNull ChatClientResponse adviseCall(
      final @NonNull ChatClientRequest chatClientRequest,
      final @NonNull CallAdvisorChain callAdvisorChain) {
    // The chain runs first. This advisor only acts on the turn the chain has produced.
    final ChatClientResponse chatClientResponse = callAdvisorChain.nextCall(chatClientRequest);
    this.invokeFrontendToolCalls(chatClientResponse.chatResponse());
    return chatClientResponse;
  }

  /**
   * Invokes the frontend tool calls of the turn and logs each invoked call into the batch. Does
   * nothing on a turn with no frontend tool calls.
   */
  private void invokeFrontendToolCalls(final @Nullable ChatResponse chatResponse) {
    // Before logging anything: the calls still awaiting an answer are withdrawn from the registry.
    this.discardCallsNobodyWillAwait();
    // Only the first generation carrying calls is read. Calls naming no frontend tool are filtered
    // out and left untouched.
    final List<AssistantMessage.ToolCall> frontendToolCalls = this.frontendToolCallsOf(chatResponse);
    if (frontendToolCalls.isEmpty()) {
      return;
    }
    LoggerUtils.CHAT_LOGGER
        .atDebug()
        .log(
            () ->
                "Invoking "
                    + frontendToolCalls.size()
                    + " frontend tool call(s) of conversation "
                    + this.conversationId
                    + ": "
                    + frontendToolCalls.stream().map(AssistantMessage.ToolCall::name).toList());
    try {
      // Calls are invoked in model order. Each is added to the batch as soon as it is invoked, so
      // a later failure can withdraw it.
      for (final AssistantMessage.ToolCall toolCall : frontendToolCalls) {
        // The lookup matches names exactly and takes the first callback with that name. It always
        // finds one here because the calls were filtered on it.
        this.frontendToolOf(toolCall)
            .map(
                frontendTool ->
                    frontendTool.invokeCall(argumentsOf(toolCall), this.conversationId))
            .ifPresent(this.batch::addInvokedCall);
      }
    } catch (final RuntimeException e) {
      // A failure mid-turn aborts the prompt: withdraw the calls invoked so far.
      this.discardCallsNobodyWillAwait();
      // The original exception propagates after the cleanup.
      throw e;
    }
  }

  /**
   * The frontend tool calls of the turn: the tool calls of its first {@code AssistantMessage}
   * carrying any, whose names resolve to the request's frontend tool callbacks. An empty list when
   * there is no response.
   */
  private List<AssistantMessage.ToolCall> frontendToolCallsOf(final @Nullable ChatResponse chatResponse) {
    // A null response invokes nothing, but awaiting calls were already discarded before this
    // point.
    if (chatResponse == null) {
      return List.of();
    }
    final List<AssistantMessage.ToolCall> assistantToolCalls =
        chatResponse.getResults().stream()
            .map(Generation::getOutput)
            .filter(message -> !CollectionUtils.isEmpty(message.getToolCalls()))
            .findFirst()
            .map(AssistantMessage::getToolCalls)
            .orElseGet(List::of);
    return assistantToolCalls.stream()
        .filter(toolCall -> this.frontendToolOf(toolCall).isPresent())
        .toList();
  }

  /**
   * The frontend tool callback a produced call names, when the request carries one.
   */
  private Optional<ClientToolCallback> frontendToolOf(final AssistantMessage.ToolCall toolCall) {
    return this.frontendTools.stream()
        .filter(frontendTool -> frontendTool.getToolDefinition().name().equals(toolCall.name()))
        .findFirst();
  }

  /**
   * The arguments given to a frontend tool: its produced JSON when it has any, the normalized empty
   * JSON document otherwise.
   */
  private static String argumentsOf(final AssistantMessage.ToolCall toolCall) {
    // A blank argument string, for example "" or "  ", becomes "{}".
    return StringUtils.hasText(toolCall.arguments()) ? toolCall.arguments() : NO_ARGUMENTS;
  }

  /**
   * Removes the calls of the batch still awaiting an answer, and cancels their pending tool calls
   * in the registry.
   */
  private void discardCallsNobodyWillAwait() {
    // This also removes calls left unanswered by an earlier turn, not only the calls of this one.
    this.batch.removeCallsAwaitingAnswer().forEach(this::cancelPendingCall);
  }

  /** Cancels the pending tool call of an invoked call in the registry. */
  private void cancelPendingCall(final FrontendToolCallBatch.InvokedCall invokedCall) {
    // The cancellation uses the conversation id recorded on the invoked call, not this advisor's
    // own.
    this.pendingToolCallRegistry.cancelPendingToolCall(invokedCall.conversationId(), invokedCall.toolCallId());
  }
}
