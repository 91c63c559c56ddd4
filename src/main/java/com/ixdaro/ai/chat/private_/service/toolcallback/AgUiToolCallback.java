package com.ixdaro.ai.chat.private_.service.toolcallback;

import com.ixdaro.activepivot.core.intf.internal.security.IContextValuePropagator;
import com.ixdaro.ai.chat.private_.communication.EventEmitter;
import com.ixdaro.ai.chat.private_.communication.events.BaseEvent;
import com.ixdaro.ai.chat.private_.communication.messages.Role;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.ai.chat.model.ToolContext;
import org.springframework.ai.tool.ToolCallback;
import org.springframework.ai.tool.definition.ToolDefinition;

/**
 * Decorator around a delegate {@link ToolCallback} that emits AG UI events before, after, and
 * around the actual tool execution.
 *
 * <p>For every call, emits the following events in order:
 *
 * <ol>
 *   <li>{@code TextMessageEvent} — "Executing {toolName}..." to notify the frontend that the tool
 *       is being called.
 *   <li>{@code ToolCallStartEvent} — signals the start of a tool call for the frontend UI.
 *   <li>{@code ToolCallArgsEvent} — passes the raw JSON arguments to the frontend UI.
 *   <li>{@code ToolCallEndEvent} — signals the end of the tool call invocation.
 *   <li>Calls the delegate tool callback.
 *   <li>{@code ToolCallResultEvent} — passes the tool result to the frontend UI.
 * </ol>
 *
 * @see EventEmitter
 */
@RequiredArgsConstructor
public final class AgUiToolCallback implements ToolCallback {

  private final ToolCallback delegate;

  /** Mechanism to hold and restore user contexts when threads are switched in virtual threads. */
  private final IContextValuePropagator contextValuePropagator;

  /** Consumer to forward AG UI event outputs to. Can be null. */
  private final @Nullable Consumer<BaseEvent> baseEventConsumer;

  @Override
  public @NonNull ToolDefinition getToolDefinition() {
    return delegate.getToolDefinition();
  }

  @Override
  public @NonNull String call(@NonNull final String toolInput) {
    // With no tool context there is no cancellation flag, and the delegate also receives a null
    // context.
    return call(toolInput, null);
  }

  @Override
  public @NonNull String call(@NonNull final String toolInput, final ToolContext toolContext) {
    // The scope stays open across the events and the delegate call, so both run with the user
    // context bound. A nested scope opened by a wrapped CancellableToolCallback on the same thread
    // only raises the depth count.
    try (CancellableToolCallback.UserContextScope scope =
        CancellableToolCallback.UserContextScope.open(contextValuePropagator)) {
      // Null when there is no tool context or no flag under the key; cancel then never throws.
      final AtomicBoolean isCancelled =
          toolContext == null
              ? null
              : (AtomicBoolean) toolContext.getContext().get(CancellableToolCallback.IS_CANCELLED_KEY);
      // One ID ties the start, args, end and result events of this call together.
      String toolCallId = EventEmitter.generateToolCallId();
      String toolName = getToolDefinition().name();

      // Stop tool execution if it has been cancelled by the user.
      cancel(isCancelled);
      // Notify the frontend that the tool is being called
      EventEmitter.emitTextMessage(
          this.baseEventConsumer, "Executing " + toolName + "...", Role.ASSISTANT);
      EventEmitter.emitToolCallStart(this.baseEventConsumer, toolCallId, toolName, null);
      EventEmitter.emitToolCallArgs(this.baseEventConsumer, toolCallId, toolInput);
      EventEmitter.emitToolCallEnd(this.baseEventConsumer, toolCallId);

      // Execute the delegate tool
      cancel(isCancelled);
      // The flag is checked before and after this call, not during it, so a cancellation raised
      // mid-call only takes effect once the delegate returns.
      String result = delegate.call(toolInput, toolContext);

      // Send result to the frontend
      cancel(isCancelled);
      EventEmitter.emitToolCallResult(this.baseEventConsumer, toolCallId, result);
      // Checked again after the result event, so a cancellation raised meanwhile throws instead of
      // returning the result to the model.
      cancel(isCancelled);

      return result;
    }
  }

  // Stops the execution if the tool call has been cancelled.
  private void cancel(final @Nullable AtomicBoolean isCancelled) {
    if (isCancelled != null && isCancelled.get()) {
      throw new CancellationException(
          "Tool call cancelled for tool " + getToolDefinition().name());
    }
  }
}
