// Stand-in for Spring AI's Bedrock Converse auto-configuration (not served): binds the connection properties only.
package org.springframework.ai.model.bedrock.converse.autoconfigure;

import org.springframework.ai.model.bedrock.autoconfigure.BedrockAwsConnectionProperties;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;

/** Binds {@link BedrockAwsConnectionProperties}; the Bedrock clients are built from the AWS SDK. */
@AutoConfiguration
@EnableConfigurationProperties(BedrockAwsConnectionProperties.class)
public class BedrockConverseProxyChatAutoConfiguration {}
