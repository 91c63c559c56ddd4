package com.ixdaro.ai.chat.private_.service.utils;

import java.util.concurrent.Executor;

import lombok.experimental.UtilityClass;

import org.jspecify.annotations.Nullable;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

/**
 * The base URL under which the <em>client</em> reaches this chat service.
 *
 * <p>It is read from the request being served, and carried to the tasks submitted through
 * {@link #propagating(Executor)}, which run where the request's scope is not available.
 */
@UtilityClass
public class ClientFacingAddress {

  /** The address carried by this thread, or {@code null} when none is. */
  private final ThreadLocal<String> CURRENT = new ThreadLocal<>();

  /** The address carried by this thread, or {@code null} when none is. */
  public @Nullable String current() {
    return CURRENT.get();
  }

  /**
   * Propagates the submitter's address into each task submitted to the returned executor, and
   * only for the duration of that task, so it does not stay on the pool's shared thread.
   *
   * @param delegate the executor running the tasks
   */
  public Executor propagating(final Executor delegate) {
    return task -> {
      final String clientFacingAddress = toCarryFromHere();
      delegate.execute(
          () -> {
            CURRENT.set(clientFacingAddress);
            try {
              task.run();
            } finally {
              CURRENT.remove();
            }
          });
    };
  }

  /**
   * The address of the request served by this thread or, outside a request, the address this
   * thread already carries.
   */
  private @Nullable String toCarryFromHere() {
    if (RequestContextHolder.getRequestAttributes() != null) {
      return ServletUriComponentsBuilder.fromCurrentContextPath().build().toUriString();
    }
    return current();
  }
}
