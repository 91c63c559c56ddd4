package com.ixdaro.ai.chat.private_.service.toolcallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.springframework.ai.chat.model.ToolContext;

/**
 * The client-side tool calls invoked ahead of the tool callbacks awaiting their answers, stored in
 * the tool context under {@link #BATCH_KEY}.
 */
public final class FrontendToolCallBatch {

  /** The key under which the batch is stored in the tool context. */
  public static final String BATCH_KEY = "frontendToolCallBatch";

  /** The batch of the given tool context, or {@code null} if it has none. */
  public static @Nullable FrontendToolCallBatch fromToolContext(final ToolContext toolContext) {
    // A missing key and a value of another type both give null; the tool context itself must not
    // be null.
    return toolContext.getContext().get(BATCH_KEY) instanceof FrontendToolCallBatch batch
        ? batch
        : null;
  }

  /**
   * A client-side tool call already invoked, waiting for its answer from the frontend.
   *
   * @param conversationId the conversation the call was sent to
   * @param toolCallId the call's ID
   * @param toolName the tool's name
   */
  public record InvokedCall(String conversationId, String toolCallId, String toolName) {}

  /** The invoked client-side calls, in the order they were added. */
  private final List<InvokedCall> invokedCalls = new ArrayList<>();

  /** Records an invoked call. */
  public void addInvokedCall(final InvokedCall call) {
    // The list has no locking, so adds and removals from several threads need outside
    // coordination.
    invokedCalls.add(call);
  }

  /**
   * Removes the first invoked call of the given tool, if any.
   *
   * @param toolName the name of the tool whose invoked call is looked for
   * @return the removed call, or {@code null} if the batch holds none for the tool
   */
  public @Nullable InvokedCall removeFirstInvokedCall(final String toolName) {
    var calls = invokedCalls.iterator();
    while (calls.hasNext()) {
      var call = calls.next();
      // Matches the first call in insertion order, so repeated calls to the same tool are handed
      // out in order.
      if (call.toolName().equals(toolName)) {
        calls.remove();
        return call;
      }
    }
    return null;
  }

  /** Removes and returns all the invoked calls still held by the batch. */
  public List<InvokedCall> removeCallsAwaitingAnswer() {
    // The copy is taken before clearing, so the returned list is an unmodifiable snapshot; an
    // empty batch gives an empty list.
    var remaining = List.copyOf(invokedCalls);
    invokedCalls.clear();
    return remaining;
  }
}
