package com.ixdaro.ai.chat.private_.service;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jspecify.annotations.Nullable;
import org.springframework.ai.tool.ToolCallback;

/**
 * Tracks the client-executed tools available on a conversation, keyed by the conversation id.
 *
 * <p>Setting {@code null} stores an empty list rather than removing the entry; use {@link #clear}
 * to remove it.
 */
public class ConversationClientToolsRegistry {

  private final ConcurrentMap<String, List<ToolCallback>> entries = new ConcurrentHashMap<>();

  /** Records the client-executed tools for {@code conversationId}. */
  public void set(final String conversationId, final @Nullable List<ToolCallback> tools) {
    // A null list still leaves an entry holding an empty list. The copy is unmodifiable, so later
    // changes to the caller's list are not seen, and List.copyOf rejects null elements.
    entries.put(conversationId, tools == null ? List.of() : List.copyOf(tools));
  }

  /**
   * Returns the client-executed tools recorded for {@code conversationId}, or an empty list when
   * none were supplied.
   */
  public List<ToolCallback> get(final String conversationId) {
    // An unknown id and an id set with null both yield an empty list.
    return entries.getOrDefault(conversationId, List.of());
  }

  /** Removes the tools recorded for {@code conversationId}. */
  public void clear(final String conversationId) {
    entries.remove(conversationId);
  }

  /**
   * Returns {@code true} when the conversation's recorded client tools contain a tool with the given
   * name.
   */
  public boolean containsToolNamed(
      final String conversationId, final String toolName) {
    // Exact, case-sensitive name match; stops at the first hit.
    return get(conversationId).stream()
        .anyMatch(tool -> toolName.equals(tool.getToolDefinition().name()));
  }
}
