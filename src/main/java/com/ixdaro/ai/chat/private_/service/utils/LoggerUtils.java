package com.ixdaro.ai.chat.private_.service.utils;

import lombok.experimental.UtilityClass;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logger utilities.
 */
@UtilityClass
public class LoggerUtils {

  /** Logger name used for user-visible chat messages and tool calls. */
  public static final String CHAT_LOGGER_NAME = "atoti.server.chat";

  /** Logger used for user-visible chat messages and tool calls. */
  public static final Logger CHAT_LOGGER = LoggerFactory.getLogger(CHAT_LOGGER_NAME);

  /**
   * Maximum number of payload characters rendered as a one-line log excerpt. Only the start is shown.
   */
  private static final int MAX_LOGGED_PAYLOAD_CHARACTERS = 500;

  /**
   * Renders a payload as a one-line excerpt safe to embed in a log message: raw CR/LF/TAB are
   * escaped, other control characters are shown as {@code \\uXXXX}, and only the first {@link
   * #MAX_LOGGED_PAYLOAD_CHARACTERS} characters are kept. A {@code null} payload renders as {@code
   * <null>}.
   */
  public static String safeExcerpt(final @Nullable String payload) {
    if (payload == null) {
      return "<null>";
    }

    // Work is capped at the first 500 characters. For example, a 1200-character payload keeps
    // characters 0 to 499 and then gets "... (truncated, 1200 chars total)".
    int limit = Math.min(payload.length(), MAX_LOGGED_PAYLOAD_CHARACTERS);
    // The extra 16 is only initial headroom for escapes; the builder grows when more are needed.
    StringBuilder excerpt = new StringBuilder(limit + 16);
    for (int index = 0; index < limit; index++) {
      char character = payload.charAt(index);
      switch (character) {
        case '\n' -> excerpt.append("\\n");
        case '\r' -> excerpt.append("\\r");
        case '\t' -> excerpt.append("\\t");
        default -> {
          if (character < ' ') {
            // Any other control character: show it escaped.
            excerpt.append(String.format("\\u%04x", (int) character));
          } else {
            excerpt.append(character);
          }
        }
      }
    }

    // Only true when the cap cut the payload short; the note reports the full original length.
    if (payload.length() > limit) {
      excerpt.append("... (truncated, ").append(payload.length()).append(" chars total)");
    }

    return excerpt.toString();
  }
}
