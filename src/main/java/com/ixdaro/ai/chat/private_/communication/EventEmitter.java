package com.ixdaro.ai.chat.private_.communication;

import static com.ixdaro.ai.chat.private_.service.utils.LoggerUtils.CHAT_LOGGER;

import com.ixdaro.ai.chat.private_.communication.events.BaseEvent;
import com.ixdaro.ai.chat.private_.communication.events.CustomEvent;
import com.ixdaro.ai.chat.private_.communication.events.RunErrorEvent;
import com.ixdaro.ai.chat.private_.communication.events.RunFinishedEvent;
import com.ixdaro.ai.chat.private_.communication.events.RunStartedEvent;
import com.ixdaro.ai.chat.private_.communication.events.StepFinishedEvent;
import com.ixdaro.ai.chat.private_.communication.events.StepStartedEvent;
import com.ixdaro.ai.chat.private_.communication.events.TextMessageContentEvent;
import com.ixdaro.ai.chat.private_.communication.events.TextMessageEndEvent;
import com.ixdaro.ai.chat.private_.communication.events.TextMessageStartEvent;
import com.ixdaro.ai.chat.private_.communication.events.ToolCallArgsEvent;
import com.ixdaro.ai.chat.private_.communication.events.ToolCallEndEvent;
import com.ixdaro.ai.chat.private_.communication.events.ToolCallResultEvent;
import com.ixdaro.ai.chat.private_.communication.events.ToolCallStartEvent;
import com.ixdaro.ai.chat.private_.communication.messages.Role;
import com.ixdaro.ai.chat.private_.service.utils.JacksonUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.http.MediaType;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import tools.jackson.core.JacksonException;

/**
 * Emits AG-UI events to a consumer, and builds consumers that push those events to an
 * {@link SseEmitter}.
 *
 * <p>SSE {@code data} payloads <b>start with a space</b>: {@link #baseEventConsumer(SseEmitter)}
 * writes {@code " " + json}.
 *
 * <p>Safe no-op when the consumer is {@code null} (e.g., non-streaming calls).
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class EventEmitter {
  /** Message prefix of the exception thrown when sending on an already completed emitter. */
  private static final String EMITTER_COMPLETED_MESSAGE_PREFIX = "ResponseBodyEmitter has already completed";

  /**
   * Generates a unique id for one tool invocation.
   *
   * @return a {@code toolCall-<uuid>} string.
   */
  public static String generateToolCallId() {
    // The result is "toolCall-" plus a 36-character UUID, so ids are always 45 characters long.
    return "toolCall-" + UUID.randomUUID();
  }

  /**
   * Emits a full text message lifecycle (start, aggregated content, end) to the given consumer.
   *
   * @param eventConsumer consumer; may be {@code null} in which case no event is emitted.
   * @param content the complete message text.
   * @param role the role associated with the message (e.g. {@code ASSISTANT}).
   * @return the UUID used as message id.
   */
  public static String emitTextMessage(
      final @Nullable Consumer<BaseEvent> eventConsumer, final String content, final Role role) {
    // A bare UUID with no prefix; the start, content and end events all share it so the client can
    // join them.
    final String messageId = UUID.randomUUID().toString();
    // The order is fixed: start, then content, then end. The whole text goes out as a single
    // content delta.
    emitTextMessageStartEvent(eventConsumer, role, messageId);
    emitTextMessageContentEvent(eventConsumer, content, messageId);
    emitTextMessageEndEvent(eventConsumer, messageId);
    // The id is returned even when the consumer is null and nothing was emitted.
    return messageId;
  }

  /**
   * Emits a custom event bundling the chat output payload to the given consumer.
   *
   * @param eventConsumer consumer; may be {@code null} in which case the call is a no-op.
   * @param chatOutput the chat output data to emit as a custom event.
   */
  public static void emitCustomEvent(
      final @Nullable Consumer<BaseEvent> eventConsumer, final Map<String, Object> chatOutput) {
    // With a null consumer nothing is built, sent or logged.
    if (eventConsumer != null) {
      final var customEvent = new CustomEvent(chatOutput);
      emitEvent(eventConsumer, customEvent);
      CHAT_LOGGER.atDebug().log(() -> "Emitted custom event: " + customEvent);
    }
  }

  /**
   * Emits a text message end event to the given consumer.
   *
   * @param eventConsumer consumer; may be {@code null} in which case the call is a no-op.
   * @param messageId the ID of the previously started text message.
   */
  private static void emitTextMessageEndEvent(
      final @Nullable Consumer<BaseEvent> eventConsumer, final String messageId) {
    if (eventConsumer != null) {
      final var event = new TextMessageEndEvent(messageId);
      emitEvent(eventConsumer, event);
      CHAT_LOGGER.atDebug().log(() -> "Emitted message end event: " + event);
    }
  }

  /**
   * Emits a text message content event to the given consumer.
   *
   * @param eventConsumer  consumer; may be {@code null} in which case the call is a no-op.
   * @param content        the text message content.
   * @param messageId      the ID of the message being sent.
   */
  private static void emitTextMessageContentEvent(
      final @Nullable Consumer<BaseEvent> eventConsumer, final String content, final String messageId) {
    if (eventConsumer != null) {
      final var event = new TextMessageContentEvent(messageId, content);
      emitEvent(eventConsumer, event);
      CHAT_LOGGER.atDebug().log(() -> "Emitted message content: " + event);
    }
  }

  /**
   * Emits a text message start event to the given consumer.
   *
   * @param eventConsumer  consumer; may be {@code null} in which case the call is a no-op.
   * @param role           the role of the text message.
   * @param messageId      the ID of the message being sent.
   */
  private static void emitTextMessageStartEvent(
      final @Nullable Consumer<BaseEvent> eventConsumer, final Role role, final String messageId) {
    if (eventConsumer != null) {
      final var event = new TextMessageStartEvent(messageId, role);
      emitEvent(eventConsumer, event);
      CHAT_LOGGER.atDebug().log(() -> "Emitted text message start: " + event);
    }
  }

  /**
   * Emits a tool call start event to the given consumer.
   *
   * @param eventConsumer consumer; may be {@code null} in which case the call is a no-op.
   * @param toolCallId the unique ID of the tool call.
   * @param toolName the name of the tool being called.
   * @param parentMessageId the ID of the parent message (may be {@code null}).
   */
  public static void emitToolCallStart(
      final @Nullable Consumer<BaseEvent> eventConsumer,
      final String toolCallId,
      final String toolName,
      final @Nullable String parentMessageId) {
    if (eventConsumer != null) {
      final var event = new ToolCallStartEvent(toolCallId, toolName, parentMessageId);
      emitEvent(eventConsumer, event);
      CHAT_LOGGER.atDebug().log(() -> "Emitted tool call start: " + event);
    }
  }

  /**
   * Emits a tool call args event to the given consumer.
   *
   * @param eventConsumer consumer; may be {@code null} in which case the call is a no-op.
   * @param toolCallId the ID of the tool call.
   * @param args the JSON string args of the tool
   */
  public static void emitToolCallArgs(
      final @Nullable Consumer<BaseEvent> eventConsumer, final String toolCallId, final String args) {
    if (eventConsumer != null) {
      final var event = new ToolCallArgsEvent(toolCallId, args);
      emitEvent(eventConsumer, event);
      CHAT_LOGGER.atDebug().log(() -> "Emitted tool call args: " + event);
    }
  }

  /**
   * Emits a tool call end event to the given consumer.
   *
   * @param eventConsumer consumer; may be {@code null} in which case the call is a no-op.
   * @param toolCallId the ID of the tool call being ended.
   */
  public static void emitToolCallEnd(
      final @Nullable Consumer<BaseEvent> eventConsumer, final String toolCallId) {
    if (eventConsumer != null) {
      final var event = new ToolCallEndEvent(toolCallId);
      emitEvent(eventConsumer, event);
      CHAT_LOGGER.atDebug().log(() -> "Emitted tool call end: " + event);
    }
  }

  /**
   * Emits a tool call result event to the given consumer.
   *
   * @param eventConsumer consumer; may be {@code null} in which case the call is a no-op.
   * @param toolCallId the ID of the tool call that produced the result.
   * @param content the result content returned by the tool.
   */
  public static void emitToolCallResult(
      final @Nullable Consumer<BaseEvent> eventConsumer, final String toolCallId, final String content) {
    if (eventConsumer != null) {
      // Derived from the tool call id, so the same call always gets the same message id, e.g.
      // "toolCall-x" gives "msg-tool-result-toolCall-x".
      final var messageId = "msg-tool-result-" + toolCallId;
      // The role is always TOOL here, whatever the tool returned.
      final var event = new ToolCallResultEvent(toolCallId, content, messageId, Role.TOOL);
      emitEvent(eventConsumer, event);
      CHAT_LOGGER.atDebug().log(() -> "Emitted tool call result: " + event);
    }
  }

  /**
   * Emits a run error to the client by sending a {@link RunErrorEvent} SSE event
   * with the exception message and no error code.
   *
   * @param eventConsumer the SSE event consumer
   * @param e the exception to report
   */
  public static void emitRunError(
      final @Nullable Consumer<BaseEvent> eventConsumer, final Exception e) {
    if (eventConsumer != null) {
      // The code is null here. The message is null too if the exception has none.
      final var event = new RunErrorEvent(e.getMessage(), null);
      emitEvent(eventConsumer, event);
      // Errors log at warn level, while every other event logs at debug.
      CHAT_LOGGER.atWarn().log(() -> "Emitted run error: " + event);
    }
  }

  /**
   * Emits a run error to the client by sending a {@link RunErrorEvent} SSE event
   * with the exception message and the given error code.
   *
   * @param eventConsumer the SSE event consumer
   * @param code the error code
   * @param e the exception to report
   */
  public static void emitRunError(
          final @Nullable Consumer<BaseEvent> eventConsumer, final String code, final Exception e) {
    if (eventConsumer != null) {
      final var event = new RunErrorEvent(e.getMessage(), code);
      emitEvent(eventConsumer, event);
      CHAT_LOGGER.atWarn().log(() -> "Emitted run error: " + event);
    }
  }

  /**
   * Emits a run start to the client by sending a RunStarted SSE event
   * with the given threadId and runId.
   *
   * @param eventConsumer the SSE event consumer
   * @param runId the ID of the run
   * @param threadId the ID of the thread
   */
  public static void emitRunStart(
      final @Nullable Consumer<BaseEvent> eventConsumer, final String runId, final String threadId) {
    if (eventConsumer != null) {
      // The event constructor takes threadId first, the reverse of this method's parameter order.
      final var event = new RunStartedEvent(threadId, runId);
      emitEvent(eventConsumer, event);
      CHAT_LOGGER.atDebug().log(() -> "Emitted run started: " + event);
    }
  }

  /**
   * Emits a run finished to the client by sending a RunFinished SSE event
   * with the given threadId and runId.
   *
   * @param eventConsumer the SSE event consumer
   * @param runId the ID of the run
   * @param threadId the ID of the thread
   */
  public static void emitRunFinished(
      final @Nullable Consumer<BaseEvent> eventConsumer, final String runId, final String threadId) {
    if (eventConsumer != null) {
      // Same swap as emitRunStart: threadId first, then runId.
      final var event = new RunFinishedEvent(threadId, runId);
      emitEvent(eventConsumer, event);
      CHAT_LOGGER.atDebug().log(() -> "Emitted run finished: " + event);
    }
  }

  /**
   * Emits a step start to the client by sending a StepStarted SSE event
   * with the given step name.
   *
   * @param eventConsumer the SSE event consumer
   * @param message the message of the step
   */
  public static void emitStepStart(
      final @Nullable Consumer<BaseEvent> eventConsumer, final String message) {
    if (eventConsumer != null) {
      // The step "message" becomes the event's stepName. emitStepFinished should pass the same
      // text so the two events pair up.
      final var event = new StepStartedEvent(message);
      emitEvent(eventConsumer, event);
      CHAT_LOGGER.atDebug().log(() -> "Emitted step started: " + event);
    }
  }

  /**
   * Emits a step finished to the client by sending a StepFinished SSE event
   * with the given step name.
   *
   * @param eventConsumer the SSE event consumer
   * @param message the message of the step
   */
  public static void emitStepFinished(
      final @Nullable Consumer<BaseEvent> eventConsumer, final String message) {
    if (eventConsumer != null) {
      final var event = new StepFinishedEvent(message);
      emitEvent(eventConsumer, event);
      CHAT_LOGGER.atDebug().log(() -> "Emitted step finished: " + event);
    }
  }


  /**
   * Emits an event to a consumer
   * @param eventConsumer the event consumer
   * @param event the event to emit
   */
  public static void emitEvent(final Consumer<BaseEvent> eventConsumer, final BaseEvent event) {
    // No null check, unlike the emit helpers: a null consumer throws NullPointerException. Any
    // exception from the consumer, such as SseStreamClosedException, reaches every emit method's
    // caller.
    eventConsumer.accept(event);
  }

  /**
   * Builds a consumer of {@link BaseEvent} that pushes events to the given {@link SseEmitter} as
   * SSE {@code data} lines (see class javadoc: payload starts with a space).
   *
   * @param emitter the SSE emitter bound to the current HTTP response.
   * @return a consumer that serialises and emits each chat event.
   */
  public static Consumer<BaseEvent> baseEventConsumer(final SseEmitter emitter) {
    // Each event is serialised and sent on the calling thread. Failures throw instead of being
    // swallowed, so a run stops at the first event that cannot be delivered.
    return event -> {
      final String json;
      try {
        // Serialisation happens before anything is written, so a failure here sends nothing on the
        // stream.
        json = JacksonUtils.OBJECT_MAPPER.writeValueAsString(event);
      } catch (final JacksonException e) {
        CHAT_LOGGER.atWarn().log(() -> "Failed to serialize SSE event " + event.type() + ": " + e);
        // This is deliberately not SseStreamClosedException. Callers that treat a closed stream as
        // expected still see serialisation failures.
        throw new IllegalStateException("Failed to serialize SSE event", e);
      }
      // Under the SSE standard a client strips one space after "data:", so the receiver gets the
      // JSON unchanged.
      final byte[] data = (" " + json).getBytes(StandardCharsets.UTF_8);
      try {
        // Sent as pre-serialised UTF-8 bytes so the emitter writes the JSON as it is rather than
        // converting the event object again.
        emitter.send(SseEmitter.event().data(data, MediaType.TEXT_PLAIN));
      } catch (final IOException e) {
        // A write failure means the client side is gone. It is wrapped unchecked because the
        // Consumer lambda cannot throw IOException.
        throw sseStreamClosed(event, json, e);
      } catch (final IllegalStateException e) {
        // Only an already completed emitter counts as a closed stream; other state errors propagate.
        if (!hasEmitterAlreadyCompleted(e)) {
          throw e;
        }
        throw sseStreamClosed(event, json, e);
      }
    };
  }

  /**
   * Matches the completed-emitter case by message prefix only. A null message never matches, so
   * that exception is rethrown as it is.
   */
  private static boolean hasEmitterAlreadyCompleted(final IllegalStateException illegalStateException) {
    final String message = illegalStateException.getMessage();
    return message != null && message.startsWith(EMITTER_COMPLETED_MESSAGE_PREFIX);
  }

  /**
   * Logs at warn and returns the exception, leaving the throw to the caller so the call sites read
   * as "throw".
   */
  private static SseStreamClosedException sseStreamClosed(
      final BaseEvent event, final String json, final Exception cause) {
    // Only the JSON length is logged, not its content, e.g. "Failed to send SSE event
    // TOOL_CALL_RESULT (1234 chars): the stream is closed".
    final String message = "Failed to send SSE event " + event.type() + " ("
        + json.length() + " chars): the stream is closed";
    CHAT_LOGGER.atWarn().log(() -> message + ": " + cause);
    return new SseStreamClosedException(message, cause);
  }
}
