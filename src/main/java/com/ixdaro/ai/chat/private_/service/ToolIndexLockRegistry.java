package com.ixdaro.ai.chat.private_.service;

import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

/**
 * Serializes work on a conversation's tool index through per-conversation locks.
 *
 * <p>Locks are striped across a bounded array keyed by conversation id so lock objects are never
 * created or removed per request. A conversation always resolves to the same stripe's lock, so
 * mutual exclusion is preserved, while conversations hashing to the same stripe are serialized.
 */
public class ToolIndexLockRegistry {

  /**
   * Number of lock stripes. Lock objects are allocated once at construction and reused forever.
   */
  private static final int STRIPE_COUNT = 64;

  /** Fixed lock stripes, indexed by {@link #stripeIndex(String)}. */
  private final ReentrantLock[] stripes = new ReentrantLock[STRIPE_COUNT];

  public ToolIndexLockRegistry() {
    for (int i = 0; i < STRIPE_COUNT; i++) {
      // Non-fair locking: a waiting thread may be overtaken by a newcomer.
      this.stripes[i] = new ReentrantLock(); // non-fair
    }
  }

  /**
   * Executes {@code action} while holding the conversation's stripe lock, returning its result.
   * The lock is taken uninterruptibly.
   */
  public <T> T withLock(final String conversationId, final Supplier<T> action) {
    // The same id always hashes to the same stripe. Reentrancy lets the action call withLock again
    // on the same thread for any id on this stripe.
    final ReentrantLock lock = this.stripes[stripeIndex(conversationId)];
    lock.lock();
    try {
      return action.get();
    } finally {
      lock.unlock();
    }
  }

  /** {@link #withLock(String, Supplier)} for an action producing no result. */
  public void withLock(final String conversationId, final Runnable action) {
    withLock(conversationId, () -> {
      action.run();
      // Adapts the Runnable to a Supplier; the null result is discarded.
      return null;
    });
  }

  private static int stripeIndex(final String conversationId) {
    // floorMod keeps the index in 0 to 63 even for negative hash codes, e.g. -1 maps to 63.
    return Math.floorMod(conversationId.hashCode(), STRIPE_COUNT);
  }
}
