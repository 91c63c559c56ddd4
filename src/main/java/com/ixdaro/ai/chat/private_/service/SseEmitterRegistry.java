package com.ixdaro.ai.chat.private_.service;

import com.ixdaro.ai.chat.avinternal.properties.AiChatProperties;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Pairs each in-flight conversation with the {@link SseEmitter} carrying its server-sent events
 * stream, so any component can push events to — or close — the stream of a known conversation
 * without holding the emitter itself.
 */
public class SseEmitterRegistry {

  /** Idle-timeout for created {@link SseEmitter SSE emitters}. */
  private final long emitterTimeoutMs;

  /**
   * At most one emitter per conversation id. Every mutation uses an atomic map operation, so no
   * external locking is needed.
   */
  private final ConcurrentMap<String, SseEmitter> emitters = new ConcurrentHashMap<>();

  public SseEmitterRegistry(final AiChatProperties aiChatProperties) {
    this.emitterTimeoutMs = aiChatProperties.getSseEmitterTimeoutMs();
  }

  /**
   * Creates the SSE emitter for a new stream and registers it. A conversation owns at most one
   * stream, so an already-registered emitter for the same id marks a concurrent submission and is
   * rejected rather than orphaned.
   */
  public SseEmitter create(final String conversationId) {
    // Built before the check. A rejected emitter is never registered and is simply dropped.
    final SseEmitter emitter = new SseEmitter(this.emitterTimeoutMs);
    // putIfAbsent makes check-and-register atomic, so of two concurrent creates for one id only
    // one succeeds.
    final SseEmitter previous = this.emitters.putIfAbsent(conversationId, emitter);
    if (previous != null) {
      throw new IllegalStateException("Emitter already exists for conversation: " + conversationId);
    }
    return emitter;
  }

  /** Returns the conversation's emitter, or null. */
  public SseEmitter get(final String conversationId) {
    return this.emitters.get(conversationId);
  }

  /** Unregisters the exact {@code emitter} instance, leaving a newer stream (if any) intact. */
  public void remove(final String conversationId, final SseEmitter emitter) {
    // The two-argument remove does nothing if another emitter has been registered for the id
    // since.
    this.emitters.remove(conversationId, emitter);
  }

  /** Completes and removes the conversation's stream, if it still has one. */
  public void completeIfPresent(final String conversationId) {
    // Removing first means only one concurrent caller obtains the emitter and completes it.
    final SseEmitter emitter = this.emitters.remove(conversationId);
    if (emitter != null) {
      try {
        emitter.complete();
      } catch (final IllegalStateException ignored) {
        // Already completed or timed out
      }
    }
  }

  /**
   * Completes and removes {@code emitter} only when it is still the one registered for {@code
   * conversationId} — so a stream a newer request has since taken over survives an otherwise-late
   * completion — using one atomic {@link ConcurrentMap#remove(Object, Object)}. Returns whether
   * this call removed (and so completed) it.
   */
  public boolean completeIfPresent(final String conversationId, final SseEmitter emitter) {
    if (!this.emitters.remove(conversationId, emitter)) {
      return false;
    }
    try {
      emitter.complete();
    } catch (final IllegalStateException ignored) {
      // Already completed or timed out
    }
    return true;
  }

  /** Tells whether the conversation still has a subscribed stream, i.e. its client is listening. */
  public boolean hasSubscriber(final String conversationId) {
    // Reflects registration only, not the emitter's own state. An emitter that completed or timed
    // out counts until it is removed.
    return this.emitters.containsKey(conversationId);
  }
}
