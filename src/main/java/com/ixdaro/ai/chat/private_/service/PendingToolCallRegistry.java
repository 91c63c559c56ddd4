package com.ixdaro.ai.chat.private_.service;

import com.ixdaro.ai.chat.avinternal.properties.AiChatProperties;
import com.ixdaro.ai.chat.private_.service.tools.ToolResult;
import com.ixdaro.ai.chat.private_.service.utils.LoggerUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;

/**
 * Tracks the client-executed tool calls a conversation is waiting on.
 *
 * <p>When such a tool is called, a {@link CompletableFuture} is registered here and waited on (with
 * a timeout) until the frontend returns the tool result, which completes the future.
 *
 * <p>Entries are keyed by the conversation id plus the LLM-assigned tool call id, so one
 * conversation can wait on several client-executed calls at once.
 */
public class PendingToolCallRegistry {

    /**
     * Caps how many ids the "no pending tool call" warning lists.
     */
    private static final int MAX_LOGGED_PENDING_TOOL_CALL_IDS = 20;
    private final long clientToolTimeoutSeconds;
    private final Logger logger;

    /**
     * Record equality covers both fields, so equal call ids in different conversations never
     * collide.
     */
    private record ToolCallKey(String conversationId, String toolCallId) {}

    /** Key is {@link ToolCallKey}, i.e. the conversation id plus the LLM-assigned call id. */
    private final ConcurrentMap<ToolCallKey, CompletableFuture<ToolResult>> pendingToolResults =
            new ConcurrentHashMap<>();

    public PendingToolCallRegistry(final AiChatProperties aiChatProperties) {
        this(aiChatProperties, LoggerUtils.CHAT_LOGGER);
    }

    public PendingToolCallRegistry(final AiChatProperties aiChatProperties, final Logger logger) {
        this.logger = logger;
        long timeout = aiChatProperties.getClientToolTimeoutSeconds();
        // Rejected at construction: with a zero or negative timeout, every wait would end
        // immediately unless the result had already arrived.
        if (timeout <= 0) {
            throw new IllegalArgumentException(
                    "clientToolTimeoutSeconds must be positive, got: " + timeout);
        }
        this.clientToolTimeoutSeconds = timeout;
    }

    public CompletableFuture<ToolResult> getToolCall(
            final String conversationId, final String toolCallId) {
        // Null when the call was never registered or has already been removed.
        return pendingToolResults.get(new ToolCallKey(conversationId, toolCallId));
    }

    /** Registers a new pending client tool call. */
    public void registerPendingToolCall(final String conversationId, final String toolCallId) {
        // putIfAbsent is atomic. A duplicate registration throws and keeps the existing future, so
        // its waiter is not orphaned.
        CompletableFuture<ToolResult> previous =
                pendingToolResults.putIfAbsent(
                        new ToolCallKey(conversationId, toolCallId), new CompletableFuture<>());
        if (previous != null) {
            throw new IllegalStateException(
                    "Tool call already registered for conversation "
                            + conversationId
                            + ", toolCallId: "
                            + toolCallId);
        }
        // The message is built only when debug is enabled. The size counts pending calls across
        // all conversations.
        logger.atDebug()
                .log(
                        () ->
                                "Registered pending tool call "
                                        + toolCallId
                                        + " for conversation "
                                        + conversationId
                                        + "; "
                                        + pendingToolResults.size()
                                        + " pending in total");
    }

    /** Cancels a pending client tool call, if it has not been consumed yet. */
    public void cancelPendingToolCall(final String conversationId, final String toolCallId) {
        logger.atDebug()
                .log(
                        () ->
                                "Cancelling pending tool call "
                                        + toolCallId
                                        + " for conversation "
                                        + conversationId);
        CompletableFuture<ToolResult> future = getToolCall(conversationId, toolCallId);
        if (future != null) {
            // The waiter, if any, gets a CancellationException.
            future.cancel(true);
        }
        // Removal also runs when no future was found; removing an absent key does nothing.
        removeToolCall(conversationId, toolCallId);
    }

    /**
     * Waits for the frontend to return the result of a registered client tool call.
     *
     * @return The tool result sent by the frontend.
     * @throws IllegalStateException If no tool call was registered under the given conversation id
     *     and tool call id, or if the waiting thread is interrupted.
     * @throws TimeoutException If the frontend didn't answer within the configured timeout.
     * @throws CancellationException If the pending tool call was cancelled.
     */
    public ToolResult waitForToolResult(final String conversationId, final String toolCallId)
            throws TimeoutException {
        CompletableFuture<ToolResult> future = getToolCall(conversationId, toolCallId);
        if (future == null) {
            throw new IllegalStateException(
                    "No pending tool call registered for conversation "
                            + conversationId
                            + ", toolCallId: "
                            + toolCallId);
        }

        try {
            // For example, a configured timeout of 30 blocks this thread for at most 30 seconds.
            return future.get(clientToolTimeoutSeconds, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            // initCause returns Throwable, hence the cast back to TimeoutException.
            throw (TimeoutException) new TimeoutException(
                    "Timed out after "
                            + clientToolTimeoutSeconds
                            + "s waiting for the frontend to return a result for tool call "
                            + toolCallId)
                    .initCause(e);
        } catch (CancellationException e) {
            logger.atDebug()
                    .log(
                            () ->
                                    "Wait for tool call "
                                            + toolCallId
                                            + " of conversation "
                                            + conversationId
                                            + " was cancelled");
            // Rethrown unchanged so callers can tell a cancellation apart from other failures.
            throw e;
        } catch (InterruptedException e) {
            // Restores the interrupt status cleared by get before converting the exception.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(
                    "Interrupted while waiting for frontend tool result: " + toolCallId, e);
        } catch (Exception e) {
            // Also covers an ExecutionException from a future completed exceptionally.
            throw new IllegalStateException(
                    "Unexpected error waiting for frontend tool result: " + toolCallId, e);
        } finally {
            // The entry is removed on every path. A result arriving after a timeout then finds
            // nothing and is rejected with a warning.
            removeToolCall(conversationId, toolCallId);
        }
    }

    /** Removes a pending entry once it has been consumed (result retrieved) or orphaned. */
    public void removeToolCall(final String conversationId, final String toolCallId) {
        pendingToolResults.remove(new ToolCallKey(conversationId, toolCallId));
    }

    /**
     * Completes a pending client tool call with the result sent by the frontend.
     *
     * @param conversationId The conversation whose pending tool call is completed.
     * @param toolCallId Id assigned by the model to the completed tool call.
     * @return {@code true} If the result was accepted by a pending waiter.
     */
    public boolean completeToolResult(
            final String conversationId, final String toolCallId, final ToolResult result) {
        return completeToolResult(conversationId, toolCallId, result, () -> {});
    }

    /**
     * Completes a pending client tool call with the result sent by the frontend.
     *
     * <p>The {@code beforeComplete} side effect is only executed when a pending, not yet done future
     * exists. Results for unknown, duplicate, timed out, or cancelled tool calls do nothing.
     */
    public boolean completeToolResult(
            final String conversationId,
            final String toolCallId,
            final ToolResult result,
            final Runnable beforeComplete) {
        CompletableFuture<ToolResult> future = getToolCall(conversationId, toolCallId);
        // Done futures are skipped, so beforeComplete never runs for a call that already timed
        // out, was cancelled or was completed.
        if (future != null && !future.isDone()) {
            // Runs before complete, so its effect is in place before the waiting thread resumes.
            beforeComplete.run();
            // complete returns false if the future finished between the isDone check and this
            // line.
            boolean completed = future.complete(result);
            logger.atDebug()
                    .log(
                            () ->
                                    "Completed tool call "
                                            + toolCallId
                                            + " for conversation "
                                            + conversationId
                                            + " (accepted="
                                            + completed
                                            + ", isError="
                                            + result.isError()
                                            + ", contentLength="
                                            + (result.content() == null ? 0 : result.content().length())
                                            + ")");
            return completed;
        }
        // Also reached once waitForToolResult's finally has removed the entry.
        logger.atWarn()
                .log(
                        () ->
                                "No pending tool call "
                                        + toolCallId
                                        + " for conversation "
                                        + conversationId
                                        + " (already timed out, cancelled or completed?); pending"
                                        + " tool calls of this conversation: "
                                        + pendingToolCallIds(conversationId));
        return false;
    }

    /**
     * Cancels the still pending tool calls of a conversation and drops its already completed
     * entries.
     */
    public void cleanPendingToolCalls(final String conversationId) {
        int cancelledCount = 0;
        int droppedCount = 0;
        // Scans the whole map, so the cost grows with the pending calls of all conversations. The
        // ConcurrentHashMap iterator tolerates concurrent updates and supports remove.
        Iterator<Map.Entry<ToolCallKey, CompletableFuture<ToolResult>>> pendingCalls =
                pendingToolResults.entrySet().iterator();
        while (pendingCalls.hasNext()) {
            var pendingCall = pendingCalls.next();
            if (!pendingCall.getKey().conversationId().equals(conversationId)) {
                continue;
            }
            // Finished entries have no waiter left to remove them, so they are dropped here.
            if (pendingCall.getValue().isDone()) {
                pendingCalls.remove();
                droppedCount++;
                continue;
            }
            // Cancelled entries stay in the map; the waiter's finally block removes them.
            pendingCall.getValue().cancel(true);
            cancelledCount++;
        }
        if (cancelledCount > 0 || droppedCount > 0) {
            // Effectively final copies so the lambda can capture them.
            int loggedCancelledCount = cancelledCount;
            int loggedDroppedCount = droppedCount;
            logger.atInfo()
                    .log(
                            () ->
                                    "Cancelled "
                                            + loggedCancelledCount
                                            + " and dropped "
                                            + loggedDroppedCount
                                            + " pending tool call(s) of conversation "
                                            + conversationId
                                            + " while cleaning up; a frontend tool was still waiting when"
                                            + " the run ended");
        }
    }

    private List<String> pendingToolCallIds(final String conversationId) {
        // Takes at most MAX_LOGGED_PENDING_TOOL_CALL_IDS ids, in map iteration order.
        return pendingToolResults.keySet().stream()
                .filter(key -> key.conversationId().equals(conversationId))
                .map(ToolCallKey::toolCallId)
                .limit(MAX_LOGGED_PENDING_TOOL_CALL_IDS)
                .toList();
    }
}
