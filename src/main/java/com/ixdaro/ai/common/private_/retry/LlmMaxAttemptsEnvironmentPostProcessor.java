/*
 * Maps the single `atoti.ai.max-attempts` setting onto the Spring AI retry properties while the
 * environment is being prepared. When the setting is absent, the defaults are handed to
 * DefaultPropertiesUtils.addMissing. When it is present, it is checked and written into a new
 * property source. Retry counts there are the attempts minus one, because the first call is not a
 * retry.
 */
package com.ixdaro.ai.common.private_.retry;

import com.ixdaro.ai.common.private_.constants.LlmRetryConstants;
import com.ixdaro.ai.common.private_.properties.DefaultPropertiesUtils;

import java.util.Map;

import org.jspecify.annotations.NonNull;
import org.springframework.boot.EnvironmentPostProcessor;
import org.springframework.boot.SpringApplication;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

/**
 * Set the number of attempts for the requests to the LLM service, defaults to 5.
 */
public class LlmMaxAttemptsEnvironmentPostProcessor implements EnvironmentPostProcessor, Ordered {

  /**
   * Name of the property source pushed in front of all others when `atoti.ai.max-attempts` is set.
   */
  static final String PROPERTY_SOURCE_NAME = "atoti-ai-max-attempts";

  @Override
  public void postProcessEnvironment(
      final @NonNull ConfigurableEnvironment environment, final @NonNull SpringApplication app) {
    // Read as an Integer, so Spring's conversion applies to the raw value.
    final Integer maxAttempts = environment.getProperty("atoti.ai.max-attempts", Integer.class);
    if (maxAttempts == null) {
      DefaultPropertiesUtils.addMissing(
          Map.of(
              "spring.ai.openai.max-retries",
              LlmRetryConstants.DEFAULT_MAX_ATTEMPTS - 1,
              "spring.ai.retry.max-attempts",
              LlmRetryConstants.DEFAULT_MAX_ATTEMPTS),
          environment);
      // Returning here keeps the validation and override below for explicit values only.
      return;
    }

    // Zero or a negative count would give a negative retry count below.
    if (maxAttempts < 1) {
      throw new IllegalArgumentException(
          "'atoti.ai.max-attempts' needs at least one attempt, got " + maxAttempts + ".");
    }

    // addFirst gives this source precedence over every other source, so these values win even over
    // explicitly set spring.ai properties. For example, 3 gives max-retries 2 and retry
    // max-attempts 3.
    environment
        .getPropertySources()
        .addFirst(
            new MapPropertySource(
                PROPERTY_SOURCE_NAME,
                Map.of(
                    "spring.ai.openai.max-retries",
                    maxAttempts - 1,
                    "spring.ai.openai.chat.max-retries",
                    maxAttempts - 1,
                    "spring.ai.retry.max-attempts",
                    maxAttempts)));
  }

  @Override
  public int getOrder() {
    // Runs after post processors with a higher precedence, so it sees any values they added.
    return Ordered.LOWEST_PRECEDENCE;
  }
}
