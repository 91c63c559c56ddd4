/*
 * Builds contexts with ApplicationContextRunner from the Bedrock Converse proxy chat
 * auto-configuration and BedrockClientAutoConfiguration. With credential and region beans present,
 * both Bedrock runtime clients get the configured timeout, the max attempts and the region.
 * Without those beans, or with spring.ai.model.chat=openai, neither client exists, yet the context
 * still starts. AwsBeans supplies fixed credentials and a fixed region.
 */
package com.ixdaro.springboot.ai.starter.common.private_;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.springframework.ai.model.bedrock.converse.autoconfigure.BedrockConverseProxyChatAutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.regions.providers.AwsRegionProvider;
import software.amazon.awssdk.services.bedrockruntime.BedrockRuntimeAsyncClient;
import software.amazon.awssdk.services.bedrockruntime.BedrockRuntimeClient;

/** The Bedrock runtime clients, as a program gets them from the auto-configurations of the imports file. */
class BedrockClientAutoConfigurationTest {

	/**
	 * ApplicationContextRunner is immutable, so each with... call returns a new runner, and this
	 * field stays bare for the first case of the second test.
	 */
	private final ApplicationContextRunner runner = new ApplicationContextRunner().withConfiguration(
			AutoConfigurations.of(BedrockConverseProxyChatAutoConfiguration.class, BedrockClientAutoConfiguration.class));

	@Test
	void withAwsBeansBothClientsGetTheTimeoutAndTheMaxAttempts() {
		// 42s becomes an API call timeout of 42 seconds, and atoti.ai.max-attempts=3 becomes a
		// retry strategy of 3 attempts.
		runner.withUserConfiguration(AwsBeans.class)
				.withPropertyValues("spring.ai.bedrock.aws.timeout=42s", "atoti.ai.max-attempts=3")
				.run(context -> {
					final BedrockRuntimeClient client = context.getBean(BedrockRuntimeClient.class);
					final BedrockRuntimeAsyncClient asyncClient = context.getBean(BedrockRuntimeAsyncClient.class);
					// The loop runs the same checks on the sync and the async client.
					for (final ClientOverrideConfiguration configuration : new ClientOverrideConfiguration[] {
							client.serviceClientConfiguration().overrideConfiguration(),
							asyncClient.serviceClientConfiguration().overrideConfiguration()}) {
						assertThat(configuration.apiCallTimeout()).contains(Duration.ofSeconds(42));
						assertThat(configuration.retryStrategy().orElseThrow().maxAttempts()).isEqualTo(3);
					}
					// The region comes from the AwsRegionProvider bean, EU_WEST_3.
					assertThat(client.serviceClientConfiguration().region()).isEqualTo(Region.EU_WEST_3);
				});
	}

	@Test
	void noClientWithoutAwsBeansNorWithAnotherChatModel() {
		// Two cases: the bare runner with no AWS beans, and one with AWS beans but the OpenAI chat
		// model chosen.
		for (final ApplicationContextRunner other : new ApplicationContextRunner[] {
				runner, runner.withUserConfiguration(AwsBeans.class).withPropertyValues("spring.ai.model.chat=openai")}) {
			// hasNotFailed shows that leaving the clients out does not break the start.
			other.run(context -> assertThat(context).hasNotFailed().doesNotHaveBean(BedrockRuntimeClient.class)
					.doesNotHaveBean(BedrockRuntimeAsyncClient.class));
		}
	}

	@Configuration(proxyBeanMethods = false)
	static class AwsBeans {

		@Bean
		AwsCredentialsProvider awsCredentialsProvider() {
			return StaticCredentialsProvider.create(AwsBasicCredentials.create("test-key", "test-secret"));
		}

		@Bean
		AwsRegionProvider awsRegionProvider() {
			return () -> Region.EU_WEST_3;
		}
	}
}
