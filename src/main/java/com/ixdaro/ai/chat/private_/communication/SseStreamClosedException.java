package com.ixdaro.ai.chat.private_.communication;

import java.io.Serial;

/**
 * Thrown when an AG-UI SSE event cannot be emitted because the HTTP SSE stream has already been
 * closed (send failure or emitter already completed).
 *
 * <p>This is distinct from stream <em>completion</em> (normal end of a run), which is not an error.
 */
public class SseStreamClosedException extends RuntimeException {

  /**
   * Fixed serialisation id; change it only when the serialised form changes.
   */
  @Serial private static final long serialVersionUID = 60_201L;

  /**
   * Unchecked so it can escape Consumer.accept; the cause keeps the original IOException or
   * IllegalStateException.
   */
  public SseStreamClosedException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
