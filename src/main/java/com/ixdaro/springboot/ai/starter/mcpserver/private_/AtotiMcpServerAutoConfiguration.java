package com.ixdaro.springboot.ai.starter.mcpserver.private_;

import com.ixdaro.ai.chat.private_.rest.SseController;
import com.ixdaro.ai.common.private_.license.ConditionalOnAiExtensionLicense;
import com.ixdaro.springboot.ai.starter.common.private_.McpCommonAutoConfiguration;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.context.annotation.Bean;

/**
 * Configures the AI extension of the MCP server: registers the {@link SseController}, after the
 * common MCP configuration.
 */
@AutoConfiguration
@ConditionalOnAiExtensionLicense
@AutoConfigureAfter(McpCommonAutoConfiguration.class)
public class AtotiMcpServerAutoConfiguration {

  /** See {@link SseController} for details. */
  @Bean
  public SseController sseController() {
    // Registered only under the AI extension license. It is ordered after
    // McpCommonAutoConfiguration, and the controller itself takes no dependencies.
    return new SseController();
  }
}
