package com.ixdaro.ai.chat.private_.service.toolcallback;

import com.ixdaro.activepivot.core.intf.internal.security.IContextValuePropagator;

import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.ai.chat.model.ToolContext;
import org.springframework.ai.tool.ToolCallback;
import org.springframework.ai.tool.ToolCallbackProvider;
import org.springframework.ai.tool.definition.ToolDefinition;

/**
 * A {@link ToolCallback} decorator that allows cancelling the execution of a tool if the {@code
 * isCancelled} key in the {@link ToolContext}'s context is set to {@code true}.
 */
@RequiredArgsConstructor
public class CancellableToolCallback implements ToolCallback {

  /** The name of the {@code isCancelled} key to pass to the {@link ToolContext}. */
  public static final String IS_CANCELLED_KEY = "isCancelled";

  private final ToolCallback delegate;

  /** Mechanism to hold and restore user contexts when threads are switched in virtual threads. */
  private final IContextValuePropagator contextValuePropagator;

  /**
   * Wraps every {@link ToolCallback} returned by the {@code delegate} {@link
   * ToolCallbackProvider} into a {@link CancellableToolCallback}.
   *
   * @param delegate the delegate {@link ToolCallbackProvider}
   * @param contextValuePropagator the {@link IContextValuePropagator} to propagate the current
   *     user's context to virtual threads
   * @return a {@link ToolCallbackProvider} of the wrapped tool callbacks
   */
  public static ToolCallbackProvider wrapAll(
      final ToolCallbackProvider delegate,
      final IContextValuePropagator contextValuePropagator) {
    // The lambda reads and wraps the delegate's callbacks again on every getToolCallbacks call,
    // producing new wrappers each time.
    return () ->
        Arrays.stream(delegate.getToolCallbacks())
            .map(toolCallback -> new CancellableToolCallback(toolCallback, contextValuePropagator))
            .toArray(ToolCallback[]::new);
  }

  @Override
  public @NonNull ToolDefinition getToolDefinition() {
    return delegate.getToolDefinition();
  }

  @Override
  public @NonNull String call(@NonNull final String toolInput) {
    // This overload has no tool context, so it skips both the cancellation check and the user
    // context scope.
    return delegate.call(toolInput);
  }

  @Override
  public @NonNull String call(@NonNull String toolInput, @Nullable ToolContext toolContext) {
    // The scope encloses the check, so the user context is released even when the cancellation
    // exception is thrown.
    try (UserContextScope scope = UserContextScope.open(contextValuePropagator)) {
      final AtomicBoolean isCancelled =
          toolContext == null
              ? null
              : (AtomicBoolean) toolContext.getContext().get(IS_CANCELLED_KEY);
      // Checked once, before the delegate runs; a flag set while the delegate runs is not seen
      // here.
      if (isCancelled != null && isCancelled.get()) {
        throw new CancellationException(
            "Tool call cancelled for tool " + getToolDefinition().name());
      }
      return delegate.call(toolInput, toolContext);
    }
  }

  /**
   * Binds the user context to the current thread for the duration of a block, using a per-thread
   * nesting counter so that overlapping uses on the same thread (a tool callback invoked from
   * within another) keep the user context in place until all the uses have ended.
   */
  static final class UserContextScope implements AutoCloseable {

    /** Depth count of the current thread's user context uses. */
    private static final ThreadLocal<Integer> DEPTH = new ThreadLocal<>();

    /** Mechanism to hold and restore user contexts when threads are switched in virtual threads. */
    private final IContextValuePropagator contextValuePropagator;

    private UserContextScope(final IContextValuePropagator contextValuePropagator) {
      this.contextValuePropagator = contextValuePropagator;
    }

    /**
     * Opens a new scope, binding the user context to the current thread if no other scope is
     * already open for this thread.
     *
     * @param contextValuePropagator the mechanism to attach the user context to the thread
     * @return a new {@link UserContextScope}, to be used in a try-with-resources block
     */
    static UserContextScope open(final IContextValuePropagator contextValuePropagator) {
      // Null means no scope is open on this thread.
      final Integer depth = DEPTH.get();
      if (depth == null) { // No other scope is open, attach the user context
        // Only the outermost open binds the context, so inner opens never rebind it.
        contextValuePropagator.setUserContext();
        DEPTH.set(1);
      } else { // Another scope is already open, increase the count
        DEPTH.set(depth + 1);
      }
      return new UserContextScope(contextValuePropagator);
    }

    /** Closes this scope, removing the user context from the current thread if it is the last one. */
    @Override
    public void close() {
      // Unboxing throws NullPointerException if close runs on a thread with no open scope, so
      // every close must pair with an open on the same thread.
      int depth = DEPTH.get();
      // For example, depth 2 drops to 1 and the context stays bound; at depth 1 the counter is
      // removed and the context cleared.
      if (depth > 1) { // Not the last scope, only decrease the count
        DEPTH.set(depth - 1);
      } else { // Last scope, remove the user context from the thread
        DEPTH.remove();
        contextValuePropagator.clearUserContext();
      }
    }
  }
}
