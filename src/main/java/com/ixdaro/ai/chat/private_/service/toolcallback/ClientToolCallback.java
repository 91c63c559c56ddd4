package com.ixdaro.ai.chat.private_.service.toolcallback;

import com.ixdaro.ai.chat.private_.communication.EventEmitter;
import com.ixdaro.ai.chat.private_.communication.events.BaseEvent;
import com.ixdaro.ai.chat.private_.communication.messages.Role;
import com.ixdaro.ai.chat.private_.service.ConversationClientToolsRegistry;
import com.ixdaro.ai.chat.private_.service.PendingToolCallRegistry;
import com.ixdaro.ai.chat.private_.service.SseEmitterRegistry;
import com.ixdaro.ai.chat.private_.service.tools.ToolResult;
import com.ixdaro.ai.chat.private_.service.utils.JacksonUtils;
import com.ixdaro.ai.chat.private_.service.utils.LoggerUtils;
import com.ixdaro.ai.chat.private_.toolbox.components.AgUiTool;
import com.ixdaro.ai.chat.private_.toolbox.utils.ToolsUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import lombok.NonNull;

import org.slf4j.Logger;
import org.springframework.ai.chat.model.ToolContext;
import org.springframework.ai.tool.ToolCallback;
import org.springframework.ai.tool.definition.ToolDefinition;
import org.springframework.ai.tool.execution.ToolExecutionException;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import tools.jackson.databind.JsonNode;

/**
 * {@link ToolCallback} implementation for AG UI specification. Invocations of this callback are
 * always performed within a conversation through the chat model.
 *
 * <p>Unlike server-side tools, client-side tools do not execute locally. Instead, the backend
 * delegates execution to the connected frontend via the SSE protocol and waits for the result to be
 * sent back.
 */
public class ClientToolCallback implements ToolCallback {

  /** The common prefix of all the client tool-related log messages. */
  private static final String CLIENT_TOOL_LOG_PREFIX = "Client tool '";

  /** The suffix of the client tool and tool call ID part of the client tool-related log messages. */
  private static final String TOOL_CALL_ID_LOG_SUFFIX = "' (toolCallId ";

  /** The suffix of the conversation ID part of the client tool-related log messages. */
  private static final String CONVERSATION_LOG_SUFFIX = ", conversation ";

  /** Current tool's definition. */
  private final AgUiTool agUiTool;

  /** Definition of the tool as exposed to the ChatModel. */
  private final ToolDefinition toolDefinition;

  /**
   * Registry of pending client-side tool calls, used to register and cancel tool calls, as well as
   * to wait for a tool's result, blocking the {@link #awaitAnswer(FrontendToolCallBatch.InvokedCall)
   * awaitAnswer} method until the frontend sends results.
   */
  private final PendingToolCallRegistry pendingToolCallRegistry;

  /**
   * Registry of the client tools currently advertised by each conversation's frontend, so a call
   * whose tool is no longer available fails fast.
   */
  private final ConversationClientToolsRegistry conversationClientToolsRegistry;

  /**
   * Registry of active SSE connections for the current streaming conversations, used to send the
   * tool call events and results.
   */
  private final SseEmitterRegistry sseEmitterRegistry;

  /** Logger of the conversation this tool belongs to. */
  private final Logger logger;

  /**
   * Constructor for the client tool callback.
   *
   * @param agUiTool current tool to delegate to the frontend
   * @param pendingToolCallRegistry registry of pending client-side tool calls
   * @param conversationClientToolsRegistry registry of the advertised client tools names
   * @param sseEmitterRegistry the registry of active SSE connections
   * @param logger logger of the conversation this tool belongs to
   */
  public ClientToolCallback(
      final AgUiTool agUiTool,
      final PendingToolCallRegistry pendingToolCallRegistry,
      final ConversationClientToolsRegistry conversationClientToolsRegistry,
      final SseEmitterRegistry sseEmitterRegistry,
      final Logger logger) {
    this.agUiTool = agUiTool;
    this.logger = logger;
    this.pendingToolCallRegistry = pendingToolCallRegistry;
    this.conversationClientToolsRegistry = conversationClientToolsRegistry;
    this.sseEmitterRegistry = sseEmitterRegistry;
    String inputSchema;
    if (agUiTool.parameters() != null) {
      // The parameters must serialize to a JSON object; an array or a string fails construction
      // rather than a later call.
      JsonNode schemaNode = JacksonUtils.OBJECT_MAPPER.valueToTree(agUiTool.parameters());
      if (!schemaNode.isObject()) {
        throw new IllegalArgumentException(
            CLIENT_TOOL_LOG_PREFIX
                + agUiTool.name()
                + "' parameters must be a JSON object, got: "
                + schemaNode.getNodeType());
      }
      inputSchema = schemaNode.toString();
    } else {
      // Without parameters, the tool is advertised with an empty schema.
      inputSchema = "{}";
    }
    // A null description is advertised as an empty string.
    this.toolDefinition =
        ToolDefinition.builder()
            .name(agUiTool.name())
            .description(agUiTool.description() != null ? agUiTool.description() : "")
            .inputSchema(inputSchema)
            .build();
  }

  /**
   * {@inheritDoc}
   *
   * <p>Returns the tool definition built from the frontend tool descriptor.
   */
  @Override
  public @NonNull ToolDefinition getToolDefinition() {
    return toolDefinition;
  }

  /**
   * {@link #call(String, ToolContext)} should be used instead; this overload cannot carry the
   * conversation ID or the SSE context needed to delegate the tool to the frontend.
   *
   * @throws UnsupportedOperationException always
   */
  @Override
  public @NonNull String call(@NonNull final String toolInput) {
    throw new UnsupportedOperationException(
        "ClientToolCallback requires a ToolContext with a conversation ID and SSE context. "
            + "Use call(String, ToolContext) instead.");
  }

  /**
   * Executes the client tool by sending a {@code TOOL_CALL_START}/{@code ARGS}/{@code END} sequence
   * to the frontend via SSE and blocking until a result arrives or the call times out.
   *
   * <p>A call already invoked through the {@link FrontendToolCallBatch} of the tool context is only
   * awaited. Otherwise, before sending the call to the frontend, it is checked that:
   *
   * <ul>
   *   <li>The conversation ID is not {@code null}
   *   <li>The conversation has an active SSE connection
   *   <li>The frontend still advertises this client tool
   * </ul>
   *
   * @param toolInput the LLM-produced JSON argument object
   * @param toolContext the Spring AI tool context carrying the conversation ID
   * @return the result produced by the frontend
   * @throws IllegalStateException if the conversation ID or the SSE connection is missing
   * @throws ToolExecutionException if the frontend reports a tool execution failure or times out
   * @throws CancellationException if the call is cancelled
   */
  @Override
  public @NonNull String call(@NonNull final String toolInput, final ToolContext toolContext) {
    // The ID is required even for calls already invoked through the batch, as it is checked first.
    String conversationId = ToolsUtils.retrieveConversationId(toolContext);
    if (conversationId == null) {
      logger
          .atWarn()
          .log(() -> CLIENT_TOOL_LOG_PREFIX + agUiTool.name() + "' called without a conversation ID");
      throw new IllegalStateException("Client tool '" + agUiTool.name() + "' called without a conversation ID");
    }
    // The calls already invoked through the batch are only awaited
    FrontendToolCallBatch batch = FrontendToolCallBatch.fromToolContext(toolContext);
    // Removing the call consumes it, so each pre-invoked call is awaited once; several calls to
    // the same tool are paired in the order they were invoked.
    FrontendToolCallBatch.InvokedCall alreadyInvoked =
        batch == null ? null : batch.removeFirstInvokedCall(agUiTool.name());
    // The call is sent to the frontend here only when the batch holds no invoked call for this
    // tool.
    return awaitAnswer(alreadyInvoked != null ? alreadyInvoked : invokeCall(toolInput, conversationId));
  }

  /**
   * Invokes the client tool on the frontend: registers the pending call and emits the {@code
   * TOOL_CALL_START}/{@code ARGS}/{@code END} sequence via SSE.
   *
   * @param toolInput the LLM-produced JSON argument object
   * @param conversationId the conversation to call the tool on
   * @return the invoked call, to {@linkplain #awaitAnswer await} the answer to
   * @throws IllegalStateException if the conversation has no active SSE connection
   * @throws ToolExecutionException if the frontend no longer advertises the tool
   */
  public FrontendToolCallBatch.InvokedCall invokeCall(
      final String toolInput, final String conversationId) {
    // Checked before tool availability, so a missing connection raises IllegalStateException
    // rather than ToolExecutionException.
    SseEmitter activeEmitter = sseEmitterRegistry.get(conversationId);
    if (activeEmitter == null) {
      logger
          .atWarn()
          .log(
              () ->
                  CLIENT_TOOL_LOG_PREFIX
                      + agUiTool.name()
                      + "' called for conversation "
                      + conversationId
                      + " but no active SSE connection was found;"
                      + " rejecting the call");
      throw new IllegalStateException(
          "No active SSE connection for conversation '" + conversationId + "'");
    }
    // The answer to a call the frontend no longer advertises would never be sent back, so the call
    // fails right away instead of holding a pending-call slot until the registry timeout
    if (!conversationClientToolsRegistry.containsToolNamed(conversationId, agUiTool.name())) {
      logger
          .atWarn()
          .log(
              () ->
                  CLIENT_TOOL_LOG_PREFIX
                      + agUiTool.name()
                      + "' called for conversation "
                      + conversationId
                      + " but the UI no longer advertises it; rejecting the call");
      throw new ToolExecutionException(
          toolDefinition,
          new ClientToolExecutionException(
              CLIENT_TOOL_LOG_PREFIX + agUiTool.name() + "' is no longer available"));
    }
    Consumer<BaseEvent> consumer = EventEmitter.baseEventConsumer(activeEmitter);
    // This ID keys both the pending registry entry and the events, so the frontend's answer can be
    // matched to this call.
    String toolCallId = EventEmitter.generateToolCallId();
    // The LLM can emit bare control characters in the JSON arguments, which client-side JSON
    // parsers reject; escaping them keeps their meaning for tools reading the argument strings.
    String arguments = JacksonUtils.escapeUnescapedControlChars(toolInput, agUiTool.name());
    logger
        .atDebug()
        .log(
            () ->
                CLIENT_TOOL_LOG_PREFIX
                    + agUiTool.name()
                    + "' invoked (toolCallId "
                    + toolCallId
                    + CONVERSATION_LOG_SUFFIX
                    + conversationId
                    + ") with arguments: "
                    + LoggerUtils.safeExcerpt(arguments));
    // Registered before any event goes out, so the pending entry already exists by the time the
    // frontend can see the call and answer it.
    pendingToolCallRegistry.registerPendingToolCall(conversationId, toolCallId);
    try {
      // Notifies the frontend that the tool is being called
      EventEmitter.emitTextMessage(consumer, "Executing " + agUiTool.name(), Role.ASSISTANT);
      // Passes the target tool call and the arguments to the frontend for execution
      EventEmitter.emitToolCallStart(consumer, toolCallId, agUiTool.name(), null);
      EventEmitter.emitToolCallArgs(consumer, toolCallId, arguments);
      EventEmitter.emitToolCallEnd(consumer, toolCallId);
    } catch (RuntimeException e) {
      // A pending call must not hold its slot for the registry timeout if nobody can answer it
      logger
          .atWarn()
          .log(
              () ->
                  "Failed to emit the tool call events of client tool '"
                      + agUiTool.name()
                      + TOOL_CALL_ID_LOG_SUFFIX
                      + toolCallId
                      + CONVERSATION_LOG_SUFFIX
                      + conversationId
                      + "); cancelling the pending call");
      // The slot is released before the original exception is rethrown unchanged.
      pendingToolCallRegistry.cancelPendingToolCall(conversationId, toolCallId);
      throw e;
    }
    // Nothing is awaited here; the caller hands the returned call to awaitAnswer.
    return new FrontendToolCallBatch.InvokedCall(conversationId, toolCallId, agUiTool.name());
  }

  /**
   * Waits for the frontend to send the answer of the given invoked call, on the calling thread.
   *
   * <p>All the runtime errors but the {@link CancellationException} and {@link
   * ToolExecutionException} are reported to the frontend as an error result and rethrown as a
   * {@link ToolExecutionException}.
   *
   * @param invokedCall the invoked call, as returned by {@link #invokeCall}
   * @return the result produced by the frontend
   * @throws ToolExecutionException if the frontend reports a tool execution failure, the call times
   *     out, or waiting for the answer fails
   * @throws CancellationException if the call is cancelled
   */
  public String awaitAnswer(final FrontendToolCallBatch.InvokedCall invokedCall) {
    try {
      return awaitToolResult(invokedCall);
    } catch (RuntimeException e) {
      // Cancellations and tool execution failures propagate as they are
      if (e instanceof CancellationException || e instanceof ToolExecutionException) {
        throw e;
      }
      throw toFailedCall(invokedCall, e);
    }
  }

  /**
   * Converts a failure waiting for the frontend's answer into a {@link ToolExecutionException},
   * after mirroring the error result to the frontend.
   */
  private ToolExecutionException toFailedCall(
      final FrontendToolCallBatch.InvokedCall invokedCall, final RuntimeException cause) {
    String toolCallId = invokedCall.toolCallId();
    logger
        .atWarn()
        .setCause(cause)
        .log(
            () ->
                CLIENT_TOOL_LOG_PREFIX
                    + agUiTool.name()
                    + TOOL_CALL_ID_LOG_SUFFIX
                    + toolCallId
                    + CONVERSATION_LOG_SUFFIX
                    + invokedCall.conversationId()
                    + ") failed while waiting for the client to send the result back");
    // A cause without a message yields "Error: null".
    String errorMessage = "Error: " + cause.getMessage();
    // The frontend gets the same error text that the model sees through the exception; it is
    // dropped if the connection is gone.
    emitResult(invokedCall.conversationId(), toolCallId, errorMessage);
    return new ToolExecutionException(
        toolDefinition, new ClientToolExecutionException(errorMessage, cause));
  }

  // Waits for the frontend's answer, on the calling thread, and turns it into the result handed to
  // the model.
  private String awaitToolResult(final FrontendToolCallBatch.InvokedCall invokedCall) {
    String conversationId = invokedCall.conversationId();
    String toolCallId = invokedCall.toolCallId();
    long waitStartNanos = System.nanoTime();
    try {
      // Blocks the calling thread. A timeout is handled below, while other runtime failures are
      // left to awaitAnswer.
      ToolResult toolResult = pendingToolCallRegistry.waitForToolResult(conversationId, toolCallId);
      if (toolResult.isError()) {
        // The frontend failed to execute the tool
        var error = toolResult.error();
        // A blank error gets generic text, e.g. "" becomes "Error: client tool execution failed".
        String errorMessage = "Error: " + (error.isBlank() ? "client tool execution failed" : error);
        logger
            .atWarn()
            .log(
                () ->
                    CLIENT_TOOL_LOG_PREFIX
                        + agUiTool.name()
                        + TOOL_CALL_ID_LOG_SUFFIX
                        + toolCallId
                        + ") returned an error after "
                        + elapsedMillis(waitStartNanos)
                        + " ms: "
                        + LoggerUtils.safeExcerpt(error));
        emitResult(conversationId, toolCallId, errorMessage);
        // Thrown as a ToolExecutionException so that awaitAnswer passes it on without emitting a
        // second result.
        throw new ToolExecutionException(toolDefinition, new ClientToolExecutionException(errorMessage));
      }
      // A missing content is handed to the model as an empty string
      String content = toolResult.content() != null ? toolResult.content() : "";
      logger
          .atDebug()
          .log(
              () ->
                  CLIENT_TOOL_LOG_PREFIX
                      + agUiTool.name()
                      + TOOL_CALL_ID_LOG_SUFFIX
                      + toolCallId
                      + ") returned after "
                      + elapsedMillis(waitStartNanos)
                      + " ms with "
                      + content.length()
                      + " chars of content");
      // The result event goes out before the content is returned, so the frontend sees exactly
      // what the model receives.
      emitResult(conversationId, toolCallId, content);
      return content;
    } catch (TimeoutException e) {
      logger
          .atWarn()
          .log(
              () ->
                  CLIENT_TOOL_LOG_PREFIX
                      + agUiTool.name()
                      + TOOL_CALL_ID_LOG_SUFFIX
                      + toolCallId
                      + CONVERSATION_LOG_SUFFIX
                      + conversationId
                      + ") timed out after "
                      + elapsedMillis(waitStartNanos)
                      + " ms waiting for the client to send the result back");
      // The frontend is sent the error result for the timed-out call, so its tool call is closed
      // with an error.
      String errorMessage = "Error: " + e.getMessage();
      emitResult(conversationId, toolCallId, errorMessage);
      throw new ToolExecutionException(
          toolDefinition, new ClientToolExecutionException(errorMessage, e));
    }
  }

  // Emits the result event, or logs the drop if the conversation's SSE connection is gone.
  private void emitResult(final String conversationId, final String toolCallId, final String content) {
    // Looked up again instead of reusing the emitter from invocation, since the connection may
    // have closed during the wait.
    SseEmitter activeEmitter = sseEmitterRegistry.get(conversationId);
    if (activeEmitter == null) {
      logger
          .atWarn()
          .log(
              () ->
                  CLIENT_TOOL_LOG_PREFIX
                      + agUiTool.name()
                      + TOOL_CALL_ID_LOG_SUFFIX
                      + toolCallId
                      + ") answered after the SSE connection of conversation "
                      + conversationId
                      + " was lost; dropping the result event");
      return;
    }
    EventEmitter.emitToolCallResult(EventEmitter.baseEventConsumer(activeEmitter), toolCallId, content);
  }

  // Rounded down.
  private static long elapsedMillis(final long startNanos) {
    // nanoTime is monotonic, so wall-clock changes do not skew this; e.g. 1,999,999 ns gives 1 ms.
    return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos);
  }

  /** Wraps any exception caused by a client tool execution failure. */
  private static final class ClientToolExecutionException extends RuntimeException {

    /**
     * Private, so callers only ever see it as the cause of a ToolExecutionException.
     */
    private ClientToolExecutionException(final String message) {
      super(message);
    }

    private ClientToolExecutionException(final String message, final Throwable cause) {
      super(message, cause);
    }
  }
}
