package com.ixdaro.ai.chat.private_.service;

import com.ixdaro.ai.chat.private_.service.utils.LoggerUtils;

import java.util.Set;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/** Formats LLM responses for display to users. */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class ResponseFormatter {

  /**
   * Generates a summary answer from AI message strings.
   *
   * @param aiMessages The set of AI message strings
   * @return The messages joined by new lines, or {@code "Done."} when there are none
   */
  public static String generateSummaryAnswer(final Set<String> aiMessages) {

    // An empty set yields a placeholder, so the caller never gets an empty answer.
    if (aiMessages.isEmpty()) {
      LoggerUtils.CHAT_LOGGER.info("No AI messages collected during response formatting");
      return "Done.";
    }

    // Lines follow the set's iteration order, and duplicate messages have already collapsed into
    // one.
    return String.join("\n", aiMessages);
  }
}
