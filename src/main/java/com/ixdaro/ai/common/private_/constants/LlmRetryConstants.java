package com.ixdaro.ai.common.private_.constants;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Property keys and defaults for the LLM retry policies, including Spring AI's {@code
 * RetryTemplate} (see {@link #MAX_ATTEMPTS_PROPERTY}) and the OpenAI-specific retry settings.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class LlmRetryConstants {

  /** Maximum number of attempts for chat-model calls, including the final one. */
  public static final String MAX_ATTEMPTS_PROPERTY = "atoti.ai.max-attempts";

  /**
   * Default for MAX_ATTEMPTS_PROPERTY. Since the count includes the final attempt, 5 means one
   * first call plus up to four retries.
   */
  public static final int DEFAULT_MAX_ATTEMPTS = 5;

  /** OpenAI's default client retry count. */
  public static final String OPENAI_MAX_RETRIES_PROPERTY = "spring.ai.openai.max-retries";

  /** OpenAI's chat-specific retry count. */
  public static final String OPENAI_CHAT_MAX_RETRIES_PROPERTY = "spring.ai.openai.chat.max-retries";

  /** Spring AI's global {@code RetryTemplate} attempt budget. */
  public static final String RETRY_TEMPLATE_MAX_ATTEMPTS_PROPERTY = "spring.ai.retry.max-attempts";
}
