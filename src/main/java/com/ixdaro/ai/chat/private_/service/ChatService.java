package com.ixdaro.ai.chat.private_.service;

import com.ixdaro.ai.chat.private_.components.ConversationLookupResult;
import com.ixdaro.ai.chat.private_.components.UiVersion;
import com.ixdaro.tech.core.internal.metrics.MetricsUtil;

import io.opentelemetry.api.common.Attributes;

import jakarta.annotation.PreDestroy;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jspecify.annotations.Nullable;
import org.springframework.ai.chat.memory.ChatMemory;

/** Orchestrates control of the conversation ids and lifecycle. */
public class ChatService {

  /** Chat memory used to store conversation messages. */
  private final ChatMemory chatMemory;

  /** Gauge of the active conversations, closed at bean destruction. */
  private final AutoCloseable conversationGauge;

  /** Used to track the number of active conversations in a multithreaded context. */
  private final Set<String> conversations = ConcurrentHashMap.newKeySet();

  /** UI version captured at conversation start, keyed by conversation id. */
  private final ConcurrentMap<String, UiVersion> uiVersions = new ConcurrentHashMap<>();

  /**
   * The gauge reads the size of the live conversations set on each collection, so it follows every
   * add and remove with no extra bookkeeping.
   */
  public ChatService(final ChatMemory chatMemory) {
    this.chatMemory = chatMemory;
    conversationGauge =
        MetricsUtil.registerGauge(
            new MetricsUtil.GaugeInfo("ai.chat.conversations.active", Attributes.empty()),
            conversations,
            Set::size);
  }

  @PreDestroy
  public void close() throws Exception {
    // Unregisters the gauge so it stops reading the set once the bean is destroyed.
    conversationGauge.close();
  }

  // Conversation cancelation ---------------------------------------------------------------------

  /** Interruption flags only used to handle cancellations after the current call of a conversation. */
  private final ConcurrentMap<String, AtomicBoolean> cancelFlags = new ConcurrentHashMap<>();

  /**
   * putIfAbsent keeps an existing flag, including one already set to true; cleanCancelFlag must
   * run after each call for the next call to start uncancelled.
   */
  public void registerCurrentCall(final String conversationId) {
    AtomicBoolean isCancelled = new AtomicBoolean(false);
    cancelFlags.putIfAbsent(conversationId, isCancelled);
  }

  /**
   * Returns null when no call is currently registered for this conversation.
   */
  public @Nullable AtomicBoolean getCancelFlag(final String conversationId) {
    return cancelFlags.get(conversationId);
  }

  /**
   * Signals a user's request to cancel a specific conversation.
   *
   * @param conversationId Targeted conversation
   */
  public void cancelCurrentCall(final String conversationId) {
    // A cancellation with no registered call is dropped; it does not carry over to a later call.
    AtomicBoolean flag = cancelFlags.get(conversationId);
    if (flag != null) {
      flag.set(true);
    }
  }

  // LLM conversation management ------------------------------------------------------------------

  /**
   * Creates a new conversation id and registers it.
   *
   * @param uiVersion UI version pinned to this conversation, may be {@code null}.
   * @return A new conversation id.
   */
  public String startConversation(final @Nullable UiVersion uiVersion) {
    // A random UUID makes a clash with an existing id practically impossible; add does not check
    // for one.
    String conversationId = "conversation-" + UUID.randomUUID();
    conversations.add(conversationId);
    if (uiVersion != null) {
      uiVersions.put(conversationId, uiVersion);
    }
    MetricsUtil.sendCounter("ai.chat.conversations.created");
    return conversationId;
  }

  /** Returns the {@link UiVersion} of a conversation, or {@code null} if none was captured. */
  public @Nullable UiVersion getUiVersion(final String conversationId) {
    return uiVersions.get(conversationId);
  }

  /**
   * Deregisters a conversation and removes it from chat memory.
   *
   * @param conversationId Identifier of a conversation.
   * @return Result of deregistering the conversation, found or not.
   */
  public ConversationLookupResult unregisterConversation(final String conversationId) {
    // Chat memory is cleared only for ids known to this service, so an unknown or already deleted
    // id never touches memory.
    ConversationLookupResult result = deregister(conversationId);
    if (result == ConversationLookupResult.FOUND) {
      clearChatMemory(conversationId);
    }
    return result;
  }

  /** Removes a conversation from the chat memory. */
  public void clearChatMemory(final String conversationId) {
    chatMemory.clear(conversationId);
  }

  /**
   * Removes a conversation id from this service, along with its cancel flag and UI version. The
   * chat memory is left untouched.
   */
  public ConversationLookupResult deregister(final String conversationId) {
    // remove returns false for unknown or already removed ids, so a repeated deregister counts as
    // not found and leaves the other maps alone.
    if (!conversations.remove(conversationId)) {
      MetricsUtil.sendCounter("ai.chat.conversations.delete.not_found");
      return ConversationLookupResult.NOT_FOUND;
    }
    cancelFlags.remove(conversationId);
    uiVersions.remove(conversationId);
    MetricsUtil.sendCounter("ai.chat.conversations.deleted");
    return ConversationLookupResult.FOUND;
  }

  /** @return {@code true} if the {@code conversationId} was registered. */
  public boolean containsConversation(final String conversationId) {
    return conversations.contains(conversationId);
  }

  /**
   * Removes references to current call keys. To be used only once a request is completed. Use
   * {@link #unregisterConversation} to fully clean the conversation id.
   *
   * @param conversationId Conversation which reference must be cleaned.
   */
  public void cleanCancelFlag(final String conversationId) {
    cancelFlags.remove(conversationId);
  }
}
