/*
 * Builds the Bedrock Runtime sync and async clients. Region and credentials come from provider
 * beans, timeouts from Spring AI's BedrockAwsConnectionProperties, and the retry count from
 * atoti.ai. It is active only when the Bedrock, AWS SDK and both HTTP client classes are on the
 * classpath, and spring.ai.model.chat is bedrock-converse or unset. Each client bean needs both an
 * AwsCredentialsProvider and an AwsRegionProvider bean, backs off when the application defines its
 * own client of that type, and uses the same override settings for call timeout and maximum
 * attempts.
 */
package com.ixdaro.springboot.ai.starter.common.private_;

import com.ixdaro.ai.common.private_.constants.LlmRetryConstants;

import lombok.Data;

import org.springframework.ai.bedrock.converse.BedrockProxyChatModel;
import org.springframework.ai.model.bedrock.autoconfigure.BedrockAwsConnectionProperties;
import org.springframework.ai.model.bedrock.converse.autoconfigure.BedrockConverseProxyChatAutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.http.nio.netty.NettyNioAsyncHttpClient;
import software.amazon.awssdk.regions.providers.AwsRegionProvider;
import software.amazon.awssdk.services.bedrockruntime.BedrockRuntimeAsyncClient;
import software.amazon.awssdk.services.bedrockruntime.BedrockRuntimeClient;

/**
 * Ordering after the Spring AI Bedrock Converse auto-configuration means its beans are already
 * registered when the missing-bean and bean conditions here are evaluated.
 */
@AutoConfiguration(after = BedrockConverseProxyChatAutoConfiguration.class)
@ConditionalOnClass({
  BedrockProxyChatModel.class,
  BedrockRuntimeClient.class,
  BedrockRuntimeAsyncClient.class,
  BedrockAwsConnectionProperties.class,
  ApacheHttpClient.class,
  NettyNioAsyncHttpClient.class
})
@EnableConfigurationProperties(BedrockClientAutoConfiguration.MaxAttemptsProperties.class)
@ConditionalOnProperty(
    name = "spring.ai.model.chat",
    havingValue = "bedrock-converse",
    matchIfMissing = true)
public class BedrockClientAutoConfiguration {
  /**
   * Properties to configure Bedrock Runtime client. These properties are complementary to Spring AI properties.
   */
  @ConfigurationProperties(MaxAttemptsProperties.CONFIG_PREFIX)
  @Data
  public static class MaxAttemptsProperties {
    /**
     * Binding prefix, so maxAttempts binds from atoti.ai.max-attempts.
     */
    public static final String CONFIG_PREFIX = "atoti.ai";

    /**
     * Defaults to LlmRetryConstants.DEFAULT_MAX_ATTEMPTS when unset; it is handed straight to the
     * SDK retry strategy as the total attempt count, including the first call.
     */
    private int maxAttempts = LlmRetryConstants.DEFAULT_MAX_ATTEMPTS;
  }

  // Synchronous client on the Apache HTTP client, with acquisition, connect and socket timeouts
  // taken from the Spring AI connection properties.
  @Bean
  @ConditionalOnMissingBean
  @ConditionalOnBean({AwsCredentialsProvider.class, AwsRegionProvider.class})
  public BedrockRuntimeClient bedrockRuntimeClient(
      AwsCredentialsProvider awsCredentialsProvider,
      AwsRegionProvider awsRegionProvider,
      BedrockAwsConnectionProperties bedrockAwsConnectionProperties,
      MaxAttemptsProperties maxAttemptsProperties) {
    return BedrockRuntimeClient.builder()
        .region(awsRegionProvider.getRegion())
        .credentialsProvider(awsCredentialsProvider)
        .httpClientBuilder(
            ApacheHttpClient.builder()
                .connectionAcquisitionTimeout(
                    bedrockAwsConnectionProperties.getConnectionAcquisitionTimeout())
                .connectionTimeout(bedrockAwsConnectionProperties.getConnectionTimeout())
                .socketTimeout(bedrockAwsConnectionProperties.getSocketTimeout()))
        .overrideConfiguration(
            overrideConfiguration(bedrockAwsConnectionProperties, maxAttemptsProperties))
        .build();
  }

  // Asynchronous client on Netty with TCP keep-alive; it uses the async read timeout instead of a
  // socket timeout and caps concurrency at MAX_CONCURRENCY.
  @Bean
  @ConditionalOnMissingBean
  @ConditionalOnBean({AwsCredentialsProvider.class, AwsRegionProvider.class})
  public BedrockRuntimeAsyncClient bedrockRuntimeAsyncClient(
      AwsCredentialsProvider awsCredentialsProvider,
      AwsRegionProvider awsRegionProvider,
      BedrockAwsConnectionProperties bedrockAwsConnectionProperties,
      MaxAttemptsProperties maxAttemptsProperties) {
    return BedrockRuntimeAsyncClient.builder()
        .region(awsRegionProvider.getRegion())
        .credentialsProvider(awsCredentialsProvider)
        .httpClientBuilder(
            NettyNioAsyncHttpClient.builder()
                .tcpKeepAlive(true)
                .readTimeout(bedrockAwsConnectionProperties.getAsyncReadTimeout())
                .connectionTimeout(bedrockAwsConnectionProperties.getConnectionTimeout())
                .connectionAcquisitionTimeout(
                    bedrockAwsConnectionProperties.getConnectionAcquisitionTimeout())
                .maxConcurrency(MAX_CONCURRENCY))
        .overrideConfiguration(
            overrideConfiguration(bedrockAwsConnectionProperties, maxAttemptsProperties))
        .build();
  }

  // Passed to the Netty builder's maxConcurrency; it is a constant, not bound from any property.
  static final int MAX_CONCURRENCY = 200;

  // Shared by both builders: apiCallTimeout bounds the whole call including retries, and the retry
  // strategy keeps the SDK defaults except for the attempt count.
  static ClientOverrideConfiguration overrideConfiguration(
      BedrockAwsConnectionProperties bedrockAwsConnectionProperties,
      MaxAttemptsProperties maxAttemptsProperties) {
    return ClientOverrideConfiguration.builder()
        .apiCallTimeout(bedrockAwsConnectionProperties.getTimeout())
        .retryStrategy(
            retryStrategyBuilder -> retryStrategyBuilder.maxAttempts(maxAttemptsProperties.getMaxAttempts()))
        .build();
  }
}
