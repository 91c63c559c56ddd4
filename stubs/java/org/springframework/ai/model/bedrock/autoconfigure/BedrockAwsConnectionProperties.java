// Stand-in for Spring AI's Bedrock auto-configuration (not served): only the members this project calls.
package org.springframework.ai.model.bedrock.autoconfigure;

import java.time.Duration;

import org.springframework.boot.context.properties.ConfigurationProperties;

/** The connection timeouts of the Bedrock clients. */
@ConfigurationProperties(BedrockAwsConnectionProperties.CONFIG_PREFIX)
public class BedrockAwsConnectionProperties {

  public static final String CONFIG_PREFIX = "spring.ai.bedrock.aws";

  /** Overall time a call may take. */
  private Duration timeout = Duration.ofMinutes(5);

  /** Time to establish a connection. */
  private Duration connectionTimeout = Duration.ofSeconds(5);

  /** Time to wait for data on an asynchronous connection. */
  private Duration asyncReadTimeout = Duration.ofSeconds(30);

  /** Time to wait for a connection from the pool. */
  private Duration connectionAcquisitionTimeout = Duration.ofSeconds(30);

  /** Time to wait for data on a synchronous connection. */
  private Duration socketTimeout = Duration.ofSeconds(90);

  public Duration getTimeout() {
    return timeout;
  }

  public void setTimeout(Duration timeout) {
    this.timeout = timeout;
  }

  public Duration getConnectionTimeout() {
    return connectionTimeout;
  }

  public void setConnectionTimeout(Duration connectionTimeout) {
    this.connectionTimeout = connectionTimeout;
  }

  public Duration getAsyncReadTimeout() {
    return asyncReadTimeout;
  }

  public void setAsyncReadTimeout(Duration asyncReadTimeout) {
    this.asyncReadTimeout = asyncReadTimeout;
  }

  public Duration getConnectionAcquisitionTimeout() {
    return connectionAcquisitionTimeout;
  }

  public void setConnectionAcquisitionTimeout(Duration connectionAcquisitionTimeout) {
    this.connectionAcquisitionTimeout = connectionAcquisitionTimeout;
  }

  public Duration getSocketTimeout() {
    return socketTimeout;
  }

  public void setSocketTimeout(Duration socketTimeout) {
    this.socketTimeout = socketTimeout;
  }
}
