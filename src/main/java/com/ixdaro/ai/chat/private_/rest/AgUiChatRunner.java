package com.ixdaro.ai.chat.private_.rest;

import com.ixdaro.activepivot.core.intf.internal.security.IContextValuePropagator;
import com.ixdaro.ai.chat.private_.communication.AgUiParameters;
import com.ixdaro.ai.chat.private_.communication.Context;
import com.ixdaro.ai.chat.private_.communication.EventEmitter;
import com.ixdaro.ai.chat.private_.communication.SseStreamClosedException;
import com.ixdaro.ai.chat.private_.communication.events.BaseEvent;
import com.ixdaro.ai.chat.private_.communication.events.RunErrorEvent;
import com.ixdaro.ai.chat.private_.communication.messages.Role;
import com.ixdaro.ai.chat.private_.communication.messages.SystemMessage;
import com.ixdaro.ai.chat.private_.communication.messages.ToolMessage;
import com.ixdaro.ai.chat.private_.communication.messages.UserMessage;
import com.ixdaro.ai.chat.private_.components.UiVersion;
import com.ixdaro.ai.chat.private_.observability.ChatSpanConstants;
import com.ixdaro.ai.chat.private_.service.ChatService;
import com.ixdaro.ai.chat.private_.service.ChatToolset;
import com.ixdaro.ai.chat.private_.service.ConversationClientToolsRegistry;
import com.ixdaro.ai.chat.private_.service.LockingToolIndex;
import com.ixdaro.ai.chat.private_.service.PendingToolCallRegistry;
import com.ixdaro.ai.chat.private_.service.PromptRunner;
import com.ixdaro.ai.chat.private_.service.ResponseFormatter;
import com.ixdaro.ai.chat.private_.service.SseEmitterRegistry;
import com.ixdaro.ai.chat.private_.service.UiChatClient;
import com.ixdaro.ai.chat.private_.service.advisor.FrontendToolCallBatchingAdvisor;
import com.ixdaro.ai.chat.private_.service.advisor.GuardedToolCallingManager;
import com.ixdaro.ai.chat.private_.service.toolcallback.ClientToolCallback;
import com.ixdaro.ai.chat.private_.service.toolcallback.FrontendToolCallBatch;
import com.ixdaro.ai.chat.private_.service.toolcallback.RequestToolHolder;
import com.ixdaro.ai.chat.private_.service.tools.ToolResult;
import com.ixdaro.ai.chat.private_.service.utils.LoggerUtils;
import com.ixdaro.ai.chat.private_.toolbox.AutoExplainPagePayloadTool;
import com.ixdaro.ai.chat.private_.toolbox.components.AgUiTool;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.exceptions.service.BadArgumentException;
import com.ixdaro.tech.core.api.exceptions.service.TimeoutException;
import com.ixdaro.tech.core.internal.observability.Observability;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.NonNull;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.memory.ChatMemory;
import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.messages.MessageType;
import org.springframework.ai.tool.ToolCallback;
import org.springframework.ai.tool.ToolCallbackProvider;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.http.CacheControl;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Runs the AG-UI chat endpoint's operations: start and delete a conversation, stream a run's
 * AG-UI event trail (or resume a paused tool call fed back as a Tool Message), cancel a
 * conversation's in-flight call, and serve the user disclaimer text. A failed run streams a typed
 * error event over the already-open stream.
 */
@Builder
@SuppressWarnings("PMD.TooManyFields") // runner's collaborators
public class AgUiChatRunner {

  /**
   * Wraps one reply flow in a caller-supplied lifecycle — by default the observed span {@code
   * ai.chat.stream_prompt}. The run receives the accepted {@linkplain AgUiParameters run
   * parameters}.
   */
  @FunctionalInterface
  public interface RunObserver {

    /** The default observed scope: opens {@code ai.chat.stream_prompt} around the run. */
    RunObserver OBSERVED =
        (parameters, conversationId, run) ->
            Observability.observed("ai.chat.stream_prompt")
                .attr(ChatSpanConstants.ATTR_AI_CONVERSATION_ID, conversationId)
                .duration()
                .call(run::getAsBoolean);

    /**
     * Runs the reply flow inside the caller's lifecycle.
     *
     * @param parameters the accepted AG-UI run parameters
     * @param conversationId the conversation under reply
     * @param run the reply flow; its result reports whether the call was cancelled
     * @return {@code true} iff the call was cancelled
     */
    boolean observe(AgUiParameters parameters, String conversationId, BooleanSupplier run);
  }

  private final ObjectProvider<ChatClient.@NonNull Builder> chatClientBuilderProvider;
  private final ChatMemory chatMemory;

  private final ChatService chatService;
  private final SseEmitterRegistry sseEmitterRegistry;
  private final PendingToolCallRegistry pendingToolCallRegistry;
  private final RequestToolHolder requestToolHolder;
  private final IContextValuePropagator contextValuePropagator;
  private final List<ToolCallbackProvider> toolCallbackProviders;
  private final Executor chatExecutor;
  private final Supplier<String> systemPrompt;
  /**
   * The suppliers are read on each run, so a changed value applies from the next run on.
   */
  private final IntSupplier maxRetryAttempts;
  private final String userDisclaimer;
  /**
   * Null means no timeout is passed to the prompt runner.
   */
  @Builder.Default private final Supplier<@Nullable Duration> promptTimeout = () -> null;
  @Builder.Default
  private final Supplier<GuardedToolCallingManager.@Nullable ToolCallBudget> toolCallBudget =
      () -> null;

  /**
   * Off by default: no batch and no batching advisor are created.
   */
  @Builder.Default
  private final BooleanSupplier batchFrontendToolCalls = () -> false;

  private final @Nullable AutoExplainPagePayloadTool autoExplainPagePayloadTool;
  @Builder.Default
  private final ConversationClientToolsRegistry conversationClientToolsRegistry =
      new ConversationClientToolsRegistry();

  private final @Nullable LockingToolIndex lockingToolIndex;

  @Builder.Default
  private final UiChatClient.ToolSearchAdvisorSettings toolSearchAdvisorSettings =
      UiChatClient.ToolSearchAdvisorSettings.defaults();

  /**
   * Each message takes the conversation id as its only format argument.
   */
  private static final String CONVERSATION_NOT_FOUND_MSG = "Chat conversation %s not found.";

  private static final String CONVERSATION_NOT_FOUND_DELETE_MSG =
      "Chat conversation %s not found, could not be deleted.";
  private static final String CONVERSATION_DELETED_MSG =
      "Chat conversation %s successfully deleted.";

  /**
   * The observation boundary: an observed run receives its accepted {@link AgUiParameters}.
   * Defaults to {@link RunObserver#OBSERVED}, the observed reply span.
   */
  @Builder.Default private final RunObserver runObserver = RunObserver.OBSERVED;

  @Builder.Default private final Logger logger = LoggerUtils.CHAT_LOGGER;

  /**
   * Provisions a conversation for an incoming chat request. The opening request reports the
   * version of the frontend it came from via the {@code x-atoti-ui-version} header; that version
   * is registered with the new conversation (see {@link UiVersion}). A missing or unparseable
   * header degrades to no version — never a refusal to open the conversation.
   *
   * @param uiVersionHeader the frontend's version header, or {@code null} when absent
   * @return the created conversation identifier
   */
  public ResponseEntity<Map<String, Object>> startConversation(
      final @Nullable String uiVersionHeader) {
    final var uiVersion = parseUiVersion(uiVersionHeader);
    final var conversationId = this.chatService.startConversation(uiVersion);
    logger
        .atDebug()
        .log(
            () ->
                "Created new chat conversation with ID "
                    + conversationId
                    + " for UI version "
                    + uiVersion);
    return ResponseEntity.ok(Map.of("conversationId", conversationId));
  }

  /**
   * Parses the frontend's version header, degrading to no version when the header is absent,
   * blank, or unparseable.
   */
  private @Nullable UiVersion parseUiVersion(final @Nullable String uiVersionHeader) {
    // A blank header counts as absent, so it is not logged as unparseable.
    if (uiVersionHeader == null || uiVersionHeader.isBlank()) {
      return null;
    }
    try {
      return UiVersion.parse(uiVersionHeader);
    } catch (IllegalArgumentException e) {
      logger
          .atWarn()
          .setCause(e)
          .log(
              () ->
                  "Ignoring unparseable UI version '"
                      + uiVersionHeader
                      + "' from the x-atoti-ui-version header");
      return null;
    }
  }

  /** Returns the user disclaimer text. */
  public ResponseEntity<Map<String, Object>> disclaimerResponse() {
    return ResponseEntity.ok(Map.of("disclaimer", this.userDisclaimer));
  }

  /**
   * Drops a conversation: its record via {@link ChatService#unregisterConversation(String)}
   * (wrapped in {@link LockingToolIndex} clearing when present), any SSE emitter still
   * registered, any pending tool calls and its client tools.
   */
  public ResponseEntity<String> deleteConversation(final @Nullable String conversationId) {
    // A blank id is refused before any registry is touched.
    if (conversationId == null || conversationId.isBlank()) {
      return ResponseEntity.badRequest().body("Missing required field: conversationId");
    }
    // With a locking tool index, the unregistering runs inside its clear call, so the index is
    // cleared together with the conversation record.
    final var lookupResult =
        this.lockingToolIndex != null
            ? this.lockingToolIndex.clear(
                conversationId, () -> this.chatService.unregisterConversation(conversationId))
            : this.chatService.unregisterConversation(conversationId);
    // These cleanups run whether or not the conversation was found, so leftovers of an
    // already-unregistered conversation are released too.
    this.sseEmitterRegistry.completeIfPresent(conversationId);
    this.pendingToolCallRegistry.cleanPendingToolCalls(conversationId);
    this.conversationClientToolsRegistry.clear(conversationId);
    final var message =
        switch (lookupResult) {
          case FOUND -> String.format(CONVERSATION_DELETED_MSG, conversationId);
          case NOT_FOUND -> String.format(CONVERSATION_NOT_FOUND_DELETE_MSG, conversationId);
        };
    this.logger.debug(message);
    return ResponseEntity.ok(message);
  }

  /**
   * Runs one AG-UI agent execution and streams the AG-UI event trail over SSE. A blank thread id
   * gets {@code 400}, an unknown conversation {@code 404}. The last user message is sent as the
   * prompt; a trailing Tool Message instead completes the pending tool call it answers.
   */
  public ResponseEntity<SseEmitter> runAgent(final AgUiParameters params) {
    final var conversationId = params.getThreadId();
    this.logger
        .atDebug()
        .log(() -> "Chat AG-UI run started - threadId: " + conversationId);

    if (conversationId == null || conversationId.isBlank()) {
      // Error codes are sent as strings in the RUN_ERROR event.
      return sseErrorResponse(String.valueOf(400), "Missing required field: threadId");
    }
    if (!this.chatService.containsConversation(conversationId)) {
      return sseErrorResponse(
          String.valueOf(404), String.format(CONVERSATION_NOT_FOUND_MSG, conversationId));
    }
    return run(params, conversationId);
  }

  /**
   * Cancels the conversation's in-flight call and releases its pending tool calls and client
   * tools.
   *
   * @throws BadArgumentException when the thread id is missing
   */
  public void cancel(final AgUiParameters params) {
    final var conversationId = params.getThreadId();
    // Only null is refused; a blank id is passed on to the services.
    if (conversationId == null) {
      throw new BadArgumentException("Conversation ID not found");
    }
    this.chatService.cancelCurrentCall(conversationId);
    this.pendingToolCallRegistry.cleanPendingToolCalls(conversationId);
    this.conversationClientToolsRegistry.clear(conversationId);
    this.logger.atDebug().log(() -> "Cancelled current call for conversation " + conversationId);
  }

  /**
   * Handles one accepted run: a trailing Tool Message completes its pending tool call and gets an
   * already-closed response; otherwise a new emitter is registered and the agent run proceeds
   * asynchronously on it.
   */
  private ResponseEntity<SseEmitter> run(
      final AgUiParameters params, final String conversationId) {
    // The call is registered before the message and tool checks below, so a request refused with
    // 400 here has still registered a current call for the conversation.
    this.chatService.registerCurrentCall(conversationId);
    final var messages = params.getMessages();
    if (messages == null || messages.isEmpty()) {
      return sseErrorResponse(String.valueOf(400), "No messages provided.");
    }
    // Translate the tool descriptors up front: an invalid descriptor is a `400` refusal.
    final List<ToolCallback> clientTools;
    try {
      clientTools = toClientToolCallbacks(params.getTools());
    } catch (final BadArgumentException | IllegalArgumentException e) {
      return sseErrorResponse(String.valueOf(400), e.getMessage());
    }

    // Only the very last message decides the branch: a Tool Message there means this POST answers
    // a paused tool call and starts no new run.
    if (messages.getLast() instanceof ToolMessage toolMessage) {
      // Resume the flow paused on this tool call; an unknown id is a client error.
      final var resultAccepted =
          this.pendingToolCallRegistry.completeToolResult(
              conversationId,
              toolMessage.getToolCallId(),
              toToolResult(toolMessage),
              () -> updateClientTools(clientTools, conversationId));
      if (!resultAccepted) {
        return sseErrorResponse(
            String.valueOf(400),
            "No pending tool call found for the provided tool message");
      }

      // The POST is a mere control message: answer with an already-closed response.
      final var controlEmitter = new SseEmitter(0L);
      controlEmitter.complete();
      return sseResponse(controlEmitter);
    }

    // A flow runs at most once per conversation: a second one answers with a conflict.
    final SseEmitter emitter;
    try {
      // The registry refuses a second emitter for the same conversation with
      // IllegalStateException, which becomes the 409 below.
      emitter = this.sseEmitterRegistry.create(conversationId);
    } catch (final IllegalStateException e) {
      return sseErrorResponse(
          String.valueOf(409),
          "A request is already in progress for this conversation");
    }
    // Done only after the emitter was created, so a request refused with 409 never replaces the
    // client tools of the flow already running.
    updateClientTools(clientTools, conversationId);
    // A run id missing from the request gets a random UUID, so the run start and run finished
    // events always carry one.
    final var runId = params.getRunId() != null ? params.getRunId() : UUID.randomUUID().toString();

    final var baseEventConsumer = EventEmitter.baseEventConsumer(emitter);

    // The response returns right away while the run streams on the chat executor; the future is
    // not kept, and processAgentRun catches every exception itself.
    CompletableFuture.runAsync(
        () -> processAgentRun(params, runId, conversationId, baseEventConsumer, emitter),
        this.chatExecutor);
    return sseResponse(emitter);
  }

  /**
   * Registers the current request's client tools as the conversation's visible set (an absent
   * {@code tools} field leaves the registered set unchanged).
   */
  private void updateClientTools(
      final @Nullable List<ToolCallback> clientTools, final String conversationId) {
    if (clientTools != null) {
      this.conversationClientToolsRegistry.set(conversationId, clientTools);
    }
  }

  /**
   * Builds an already-completed SSE response carrying a single {@code RUN_ERROR} event, for a
   * failure caught before the run's stream opened.
   */
  private ResponseEntity<SseEmitter> sseErrorResponse(
      final String errorCode, final @Nullable String errorMessage) {
    // A null message, for example from an exception without one, is sent as "Unknown error".
    final var runError = new RunErrorEvent(errorMessage != null ? errorMessage : "Unknown error", errorCode);
    final var errorSseEmitter = new SseEmitter(-1L);
    try {
      // The SSE event name is the event type's name and the data is the event object itself.
      errorSseEmitter.send(SseEmitter.event().name(runError.type().name()).data(runError));
    } catch (final IOException | IllegalStateException e) {
      logger.atWarn().log(() -> "Failed to send error event: " + e.getMessage());
    } finally {
      // Completed in finally so the response stream is closed even when sending the error event
      // failed.
      errorSseEmitter.complete();
    }
    return sseResponse(errorSseEmitter);
  }

  /**
   * Streams one run's AG-UI event trail. Runs on {@link #chatExecutor}; a failure is reported as
   * {@code RUN_ERROR} unless the stream was closed, and the stream and per-run state are released
   * at the end.
   */
  private void processAgentRun(
      final AgUiParameters params,
      final String runId,
      final String conversationId,
      final Consumer<BaseEvent> baseEventConsumer,
      final SseEmitter emitter) {
    try {
      EventEmitter.emitRunStart(baseEventConsumer, runId, conversationId);
      executeAgentRun(params, runId, conversationId, baseEventConsumer);
    } catch (BadArgumentException e) { // 400 validation error
      logger
          .atWarn()
          .setCause(e)
          .log(() -> "AG-UI validation error for conversation " + conversationId);
      EventEmitter.emitRunError(baseEventConsumer, String.valueOf(400), e);
    } catch (TimeoutException e) { // 408 prompt deadline exceeded
      logger
          .atWarn()
          .setCause(e)
          .log(() -> "AG-UI prompt deadline expired for conversation " + conversationId);
      // The half-written answer is replaced in memory by a marker, so the next prompt does not
      // build on it.
      truncateMemory(conversationId, "Answer abandoned: the prompt exceeded its deadline");
      EventEmitter.emitRunError(baseEventConsumer, String.valueOf(408), e);
    } catch (IxdaRoRuntimeException e) { // 500 tool error
      logger.atWarn().setCause(e).log(() -> "AG-UI tool error for thread " + conversationId);
      EventEmitter.emitRunError(baseEventConsumer, String.valueOf(500), e);
    } catch (SseStreamClosedException e) {
      logger
          .atWarn()
          .setCause(e)
          .log(() -> "SSE connection lost for conversation " + conversationId);
      truncateMemory(conversationId, "Answer abandoned: the client stopped listening");
    } catch (CancellationException e) {
      logger
          .atInfo()
          .setCause(e)
          .log(() -> "User cancelled the task for conversation " + conversationId);
      // A user cancellation is reported to the client with code 408, like a deadline.
      EventEmitter.emitRunError(baseEventConsumer, String.valueOf(408), e);
    } catch (Exception e) { // 500 fallback
      logger.atError().setCause(e).log(() -> "AG-UI unexpected error for thread " + conversationId);
      EventEmitter.emitRunError(baseEventConsumer, String.valueOf(500), e);
    } finally {
      // Release the stream and per-run state whatever the outcome.
      this.sseEmitterRegistry.completeIfPresent(conversationId, emitter);
      // Cleared so the next run on this conversation does not start already cancelled.
      this.chatService.cleanCancelFlag(conversationId);
      this.pendingToolCallRegistry.cleanPendingToolCalls(conversationId);
      this.conversationClientToolsRegistry.clear(conversationId);
    }
  }

  /**
   * Prepares inputs and runs the agent loop under the run observer (by default, the observed
   * reply span), then emits the assistant summary.
   *
   * @throws CancellationException when the call was cancelled
   */
  private void executeAgentRun(
      final AgUiParameters params,
      final String runId,
      final String conversationId,
      final Consumer<BaseEvent> baseEventConsumer) {
    // The resume branch in run has already returned, so the last message here is never a Tool
    // Message.
    final var instruction = extractInstruction(params);
    final var context = extractContext(params);
    final var uiGuidance = extractSystemGuidance(params);

    // The step starts before the instruction check, so a missing instruction yields STEP_STARTED
    // and then a 400 RUN_ERROR.
    EventEmitter.emitStepStart(baseEventConsumer, "processing_prompt");

    checkPromptParameters(instruction);

    // The UI version registered with the conversation, passed on to the toolset.
    final var uiVersion = this.chatService.getUiVersion(conversationId);

    final var cancelled =
        this.runObserver.observe(
            params,
            conversationId,
            () -> {
              // The conversation's shared flag; a cancel request sets it while the prompt is
              // running.
              final var isCancelled = this.chatService.getCancelFlag(conversationId);
              // A fresh batch per run, or null to turn batching off for this run.
              final var frontendToolCallBatch =
                  this.batchFrontendToolCalls.getAsBoolean()
                      ? new FrontendToolCallBatch()
                      : null;
              final var responses =
                  executeInstruction(
                      conversationId,
                      StreamableHttpController.extractCubeName(params),
                      instruction,
                      context,
                      uiGuidance,
                      baseEventConsumer,
                      frontendToolCallBatch,
                      isCancelled,
                      uiVersion);
              // Catches a cancellation flagged after executeInstruction's own check; it is
              // reported through the return value, not an exception.
              if (isCancelled.get()) {
                truncateMemory(conversationId, "Task cancelled by user");
                return true;
              }

              EventEmitter.emitTextMessage(
                  baseEventConsumer,
                  ResponseFormatter.generateSummaryAnswer(new LinkedHashSet<>(responses)),
                  Role.ASSISTANT);

              EventEmitter.emitStepFinished(baseEventConsumer, "processing_prompt");

              EventEmitter.emitRunFinished(baseEventConsumer, runId, conversationId);
              return false;
            });
    // Thrown only after observe returns, so the observed scope ends with a result instead of an
    // error.
    if (cancelled) {
      throw new CancellationException("Task cancelled by user");
    }
  }

  /**
   * Runs the prompt through a freshly built chat client and returns the collected responses.
   *
   * @throws CancellationException when the call was cancelled
   */
  private List<String> executeInstruction(
      final String conversationId,
      final @Nullable String cubeName,
      final String instruction,
      final @Nullable String context,
      final @Nullable String uiGuidance,
      final Consumer<BaseEvent> baseEventConsumer,
      final @Nullable FrontendToolCallBatch frontendToolCallBatch,
      final AtomicBoolean isCancelled,
      final @Nullable UiVersion uiVersion) {
    // A new client per call, since the system prompt carries this request's guidance and context
    // and the tool set depends on the conversation.
    final var chatClient =
        new UiChatClient(
            this.chatClientBuilderProvider.getObject(),
            this.chatMemory,
            buildAugmentedSystemPrompt(this.systemPrompt.get(), uiGuidance, context),
            new ChatToolset(
                this.contextValuePropagator,
                baseEventConsumer,
                this.toolCallbackProviders,
                this.requestToolHolder,
                this.autoExplainPagePayloadTool,
                uiVersion
            ),
            new UiChatClient.ConversationClientTools(
                this.conversationClientToolsRegistry,
                conversationId,
                this.lockingToolIndex,
                this.chatService::containsConversation),
            this.toolSearchAdvisorSettings,
            batchingAdvisor(conversationId, frontendToolCallBatch));
    final var promptRunner =
        new PromptRunner(
            chatClient,
            cubeName,
            conversationId,
            isCancelled,
            this.maxRetryAttempts.getAsInt(),
            this.promptTimeout.get(),
            frontendToolCallBatch,
            this.toolCallBudget.get(),
            this.logger);
    final List<String> responses;
    try {
      // The holder is cleared in finally, so a failing or timed-out prompt does not leave its
      // request tools to the next call.
      responses = promptRunner.run(instruction);
    } finally {
      // Request-scoped tools are bound to this call only.
      this.requestToolHolder.clear();
    }
    // A cancelled call throws even though responses came back, so no partial answer is emitted.
    if (isCancelled.get()) {
      this.logger
          .atDebug()
          .log(() -> "Chat call cancelled for conversation " + conversationId);
      throw new CancellationException("Task cancelled by user");
    }
    return responses;
  }

  /**
   * Builds the batching advisor for a conversation with client tools visible, or {@code null}
   * when batching is off or there is no client tool.
   */
  private @Nullable FrontendToolCallBatchingAdvisor batchingAdvisor(
      final String conversationId, final @Nullable FrontendToolCallBatch frontendToolCallBatch) {
    if (frontendToolCallBatch == null) {
      return null; // batching disabled
    }
    final var clientTools =
        clientToolCallbacksOf(this.conversationClientToolsRegistry.get(conversationId));
    if (clientTools.isEmpty()) {
      return null; // nothing to batch for this conversation
    }
    return new FrontendToolCallBatchingAdvisor(
        frontendToolCallBatch, clientTools, this.pendingToolCallRegistry, conversationId);
  }

  /** The {@link ClientToolCallback}s among a conversation's registered tools. */
  private static List<ClientToolCallback> clientToolCallbacksOf(final List<ToolCallback> tools) {
    return tools.stream().filter(ClientToolCallback.class::isInstance).map(ClientToolCallback.class::cast).toList();
  }

  /** Drops everything after the last user message, then appends the marker as the answer. */
  private void truncateMemory(final String conversationId, final String marker) {
    final var history = new ArrayList<>(this.chatMemory.get(conversationId));
    // Trims back to the last user message: [user1, assistant1, user2, assistant2, tool] becomes
    // [user1, assistant1, user2] and then gets the marker.
    while (!history.isEmpty() && history.getLast().getMessageType() != MessageType.USER) {
      history.removeLast();
    }
    // With no user message at all, memory is left untouched and no marker is added.
    if (history.isEmpty()) {
      return;
    }
    history.add(new AssistantMessage(marker));
    // Memory is rewritten as a whole: clear first, then add the trimmed history.
    this.chatMemory.clear(conversationId);
    this.chatMemory.add(conversationId, history);
  }

  /**
   * Wraps an SSE emitter into the streamed response, with no caching, no transformation and no
   * proxy buffering.
   */
  private static ResponseEntity<SseEmitter> sseResponse(final SseEmitter emitter) {
    return ResponseEntity.ok()
        .cacheControl(CacheControl.noCache().noTransform())
        .header("X-Accel-Buffering", "no")
        .contentType(MediaType.TEXT_EVENT_STREAM)
        .body(emitter);
  }

  /**
   * Converts the AG-UI {@code tools} entries into {@link ClientToolCallback}s. Returns
   * {@code null} when the field is absent.
   *
   * @throws BadArgumentException when an entry is {@code null}
   */
  private @Nullable List<ToolCallback> toClientToolCallbacks(
      final @Nullable List<AgUiTool> tools) {
    if (tools == null) {
      return null;
    }
    final List<ToolCallback> callbacks = new ArrayList<>();
    // A single null entry fails the whole list, so the thrown 400 leaves the registered client
    // tools unchanged.
    tools.forEach(
        tool -> {
          if (tool == null) {
            throw new BadArgumentException("Client tool entry must not be null");
          }
          callbacks.add(
              new ClientToolCallback(
                  tool,
                  this.pendingToolCallRegistry,
                  this.conversationClientToolsRegistry,
                  this.sseEmitterRegistry,
                  this.logger));
        });
    return callbacks;
  }

  /** Builds the tool-call result from a resume {@link ToolMessage}. */
  private static ToolResult toToolResult(final ToolMessage toolMessage) {
    return ToolResult.of(toolMessage.getContent(), toolMessage.getError());
  }

  /**
   * Throws if no instruction is available.
   *
   * @throws BadArgumentException if the instruction is missing or empty
   */
  private static void checkPromptParameters(@Nullable final String instruction) {
    if (instruction == null || instruction.isEmpty()) {
      throw new BadArgumentException("No instruction provided in messages");
    }
  }

  /** The content of the last user message, if any. */
  private static @Nullable String extractInstruction(final AgUiParameters agUiParameters) {
    final var inputMessages = agUiParameters.getMessages();
    if (inputMessages == null || inputMessages.isEmpty()) {
      return null;
    }

    // Scans from the newest message, so the latest user message is the instruction.
    for (var i = inputMessages.size() - 1; i >= 0; i--) {
      if (inputMessages.get(i) instanceof UserMessage userMessage) {
        return userMessage.getContent();
      }
    }
    return null;
  }

  /** Joins the AG-UI {@link Context} entries as {@code description: value} lines. */
  private static @Nullable String extractContext(final AgUiParameters agUiParameters) {
    final var context = agUiParameters.getContext();
    if (context == null || context.isEmpty()) {
      return null;
    }
    // An entry with description "Page" and value "Sales" gives the line "Page: Sales".
    return context.stream()
        .map(entry -> entry.description() + ": " + entry.value())
        .collect(Collectors.joining("\n"));
  }

  /** The content of the first system message, scanning oldest first. */
  private static @Nullable String extractSystemGuidance(final AgUiParameters agUiParameters) {
    final var inputMessages = agUiParameters.getMessages();
    if (inputMessages == null || inputMessages.isEmpty()) {
      return null;
    }
    // Unlike the instruction, guidance is taken from the oldest system message.
    for (final var message : inputMessages) {
      if (message instanceof SystemMessage systemMessage) {
        return systemMessage.getContent();
      }
    }
    return null;
  }

  /**
   * Returns the base system prompt augmented with the request-scoped system guidance and page
   * context as delimited extra sections, when present.
   */
  private static String buildAugmentedSystemPrompt(
      final String basePrompt, final @Nullable String uiGuidance, final @Nullable String context) {
    // Guidance is appended before context, so the ui_context section always comes last.
    final var prompt = appendSection(basePrompt, "ui_guidance", uiGuidance);
    return appendSection(prompt, "ui_context", context);
  }

  private static String appendSection(
      final String prompt, final String tag, final @Nullable String content) {
    // Null or blank content adds no section, not even empty tags.
    if (content == null || content.isBlank()) {
      return prompt;
    }
    // appendSection("P", "ui_context", "x") gives "P\n<ui_context>\nx\n</ui_context>".
    return prompt + "\n<" + tag + ">\n" + content + "\n</" + tag + ">";
  }
}
