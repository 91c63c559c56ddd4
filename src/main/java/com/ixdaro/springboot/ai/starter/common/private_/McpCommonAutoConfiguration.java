/*
 * Pulls in Spring AI's MCP server auto-configuration only when an AI Extension license is active
 * and that class is on the classpath. It also keeps the MCP server beans eager when lazy
 * initialization is switched on, so the server starts with the application rather than on first
 * lookup.
 */
package com.ixdaro.springboot.ai.starter.common.private_;

import com.ixdaro.ai.common.private_.license.ConditionalOnAiExtensionLicense;

import io.modelcontextprotocol.server.McpAsyncServer;
import io.modelcontextprotocol.server.McpSyncServer;

import org.springframework.ai.mcp.server.common.autoconfigure.McpServerAutoConfiguration;
import org.springframework.boot.LazyInitializationExcludeFilter;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

/**
 * Imports the MCP server auto-configuration only with an active AI Extension license, and keeps the MCP server beans out of lazy
 * initialization.
 */
@AutoConfiguration
@ConditionalOnAiExtensionLicense
@ConditionalOnClass(McpServerAutoConfiguration.class)
@Import(McpServerAutoConfiguration.class)
@AutoConfigureAfter(McpServerAutoConfiguration.class)
public class McpCommonAutoConfiguration {
  /**
   * Static, so the filter can be created without instantiating this configuration; it names both
   * the sync and the async server type, so whichever one is defined is created at startup.
   */
  @Bean
  static LazyInitializationExcludeFilter mcpLazyInitExcludeFilter() {
    return LazyInitializationExcludeFilter.forBeanTypes(McpSyncServer.class, McpAsyncServer.class);
  }
}
