package com.ixdaro.ai.chat.private_.service;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.springframework.ai.tool.toolsearch.ToolIndex;
import org.springframework.ai.tool.toolsearch.ToolReference;
import org.springframework.ai.tool.toolsearch.ToolSearchRequest;
import org.springframework.ai.tool.toolsearch.ToolSearchResponse;

/**
 * Locks access to tool index session manipulations, so that per-session read-modify-write
 * sequences such as clearing and re-indexing the tools of a session cannot race with each other.
 */
public class LockingToolIndex implements ToolIndex, Closeable {
    private final ToolIndex delegate;
    private final ToolIndexLockRegistry lockRegistry;

    public LockingToolIndex(final ToolIndex delegate, final ToolIndexLockRegistry lockRegistry) {
        this.delegate = delegate;
        this.lockRegistry = lockRegistry;
    }

    @Override
    public void indexTool(final String sessionId, final ToolReference toolReference) {
        // Every per-session operation takes the same per-session lock, so none can interleave with
        // a clear-and-reindex sequence.
        lockRegistry.withLock(sessionId, () -> delegate.indexTool(sessionId, toolReference));
    }

    @Override
    public void indexTools(final String sessionId, final List<ToolReference> toolReferences) {
        lockRegistry.withLock(sessionId, () -> delegate.indexTools(sessionId, toolReferences));
    }

    @Override
    public ToolSearchResponse search(final ToolSearchRequest toolSearchRequest) {
        // Search is locked too, so it waits out a rebuild instead of seeing the empty index
        // between clear and re-index.
        return lockRegistry.withLock(
                toolSearchRequest.sessionId(), () -> delegate.search(toolSearchRequest));
    }

    @Override
    public void clearIndex(final String sessionId) {
        lockRegistry.withLock(sessionId, () -> delegate.clearIndex(sessionId));
    }

    @Override
    public void close() throws IOException {
        // Only the delegate is closed, and only if it is Closeable.
        if (delegate instanceof Closeable closeable) {
            closeable.close();
        }
    }

    /**
     * Rebuilds the tool index for a per-conversation scope atomically.
     *
     * <p>Under a single lock and only after confirming the conversation is still registered, clears
     * its tool index and re-indexes the provided tools. When the conversation is no longer registered
     * nothing is touched.
     *
     * @param conversationId Conversation to reindex.
     * @param toolReferences Tool references to index into the conversation's scoped index.
     * @param conversationIsRegistered Tells whether {@code conversationId} is still a registered
     *     conversation.
     */
    public void reindexIfRegistered(
            final String conversationId,
            final List<ToolReference> toolReferences,
            final Predicate<String> conversationIsRegistered) {
        lockRegistry.withLock(
                conversationId,
                () -> {
                    // The registration check runs inside the lock. A concurrent clear that
                    // unregisters holds the same lock, so a rebuild cannot re-create an index for
                    // a conversation that was just removed.
                    if (!conversationIsRegistered.test(conversationId)) {
                        return;
                    }
                    // Clearing first drops tools that are no longer in the provided list.
                    delegate.clearIndex(conversationId);
                    delegate.indexTools(conversationId, toolReferences);
                });
    }

    /**
     * Clears the tool index of a conversation and then runs {@code unregisterAction}, both under the
     * conversation's lock.
     *
     * @param conversationId The conversation whose tools search index must be cleared.
     * @param unregisterAction Teardown to execute under the lock.
     * @return Result of {@code unregisterAction}.
     * @param <T> Return type
     */
    public <T> T clear(final String conversationId, final Supplier<T> unregisterAction) {
        return lockRegistry.withLock(
                conversationId,
                () -> {
                    // The index is cleared before unregistering, both under one lock. A reindex
                    // waiting on the lock then finds the conversation gone and does nothing.
                    delegate.clearIndex(conversationId);
                    return unregisterAction.get();
                });
    }
}
