/*
 * Starts a bare Spring program from command-line arguments and reads its Environment to see how
 * atoti.ai.max-attempts rewrites Spring AI's retry keys, and that a value below one stops the
 * start. program builds a non-web application on an empty configuration, so only the processing of
 * the environment matters.
 */
package com.ixdaro.ai.common.private_.retry;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

/** {@code atoti.ai.max-attempts} in a started program sets Spring AI's retry keys over their own values. */
class LlmMaxAttemptsEnvironmentPostProcessorTest {

	@Test
	void anExplicitValueOverridesSpringAiRetryKeys() {
		try (ConfigurableApplicationContext context =
				program().run("--atoti.ai.max-attempts=3", "--spring.ai.retry.max-attempts=7")) {
			final Environment environment = context.getEnvironment();

			// The explicit 7 is replaced by 3. The OpenAI keys below get 2, one less than the
			// attempts, because they count retries after the first try: 3 - 1 = 2.
			assertThat(environment.getProperty("spring.ai.retry.max-attempts")).isEqualTo("3");
			assertThat(environment.getProperty("spring.ai.openai.max-retries")).isEqualTo("2");
			assertThat(environment.getProperty("spring.ai.openai.chat.max-retries")).isEqualTo("2");
		}
	}

	@Test
	void lessThanOneAttemptIsRefused() {
		// The exception leaves run itself, so no context is returned and none needs closing.
		assertThatThrownBy(() -> program().run("--atoti.ai.max-attempts=0"))
				.isInstanceOf(IllegalArgumentException.class)
				.hasMessageContaining("'atoti.ai.max-attempts' needs at least one attempt, got 0");
	}

	private static SpringApplication program() {
		final SpringApplication application = new SpringApplication(Program.class);
		application.setWebApplicationType(WebApplicationType.NONE);
		// The context is closed by try-with-resources, so no JVM shutdown hook needs to be left
		// behind for each run.
		application.setRegisterShutdownHook(false);
		return application;
	}

	@Configuration(proxyBeanMethods = false)
	static class Program {}
}
