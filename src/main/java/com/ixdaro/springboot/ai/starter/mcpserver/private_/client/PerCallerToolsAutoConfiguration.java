/*
 * Replaces the MCP server's Streamable HTTP router function with a per-caller one, but only when
 * the AI extension is licensed, the WebMvc Streamable HTTP classes are present, stdio server mode
 * is off and the streamable server is enabled. Ordering before the WebMvc Streamable HTTP
 * auto-configuration registers this bean ahead of that configuration's. Ordering after
 * AdditionalMcpClientAutoConfiguration lets the bean condition see any
 * ResilientMcpToolCallbackProvider that configuration defines.
 */
package com.ixdaro.springboot.ai.starter.mcpserver.private_.client;

import com.ixdaro.ai.common.private_.license.ConditionalOnAiExtensionLicense;

import io.modelcontextprotocol.server.McpServerFeatures;

import java.util.Collection;
import java.util.List;

import org.springframework.ai.mcp.server.common.autoconfigure.McpServerAutoConfiguration;
import org.springframework.ai.mcp.server.common.autoconfigure.McpServerStdioDisabledCondition;
import org.springframework.ai.mcp.server.common.autoconfigure.properties.McpServerStreamableHttpProperties;
import org.springframework.ai.mcp.server.webmvc.autoconfigure.McpServerStreamableHttpWebMvcAutoConfiguration;
import org.springframework.ai.mcp.server.webmvc.transport.WebMvcStreamableServerTransportProvider;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.web.servlet.function.RouterFunction;
import org.springframework.web.servlet.function.ServerResponse;

/**
 * Wraps the MCP server's Streamable HTTP router function so the tools are listed per caller.
 *
 * <p>The wrapped router combines the local tool specifications with the callbacks of {@link
 * ResilientMcpToolCallbackProvider}, read on each use.
 */
@AutoConfiguration
@ConditionalOnAiExtensionLicense
@ConditionalOnClass({
  // Both classes must be on the classpath, or the whole configuration is skipped without error.
  WebMvcStreamableServerTransportProvider.class,
  McpServerStreamableHttpWebMvcAutoConfiguration.class
})
@Conditional({
  // Every listed condition must match: stdio server mode disabled and the streamable server
  // enabled.
  McpServerStdioDisabledCondition.class,
  McpServerAutoConfiguration.EnabledStreamableServerCondition.class
})
@AutoConfigureBefore(McpServerStreamableHttpWebMvcAutoConfiguration.class)
@AutoConfigureAfter(AdditionalMcpClientAutoConfiguration.class)
public class PerCallerToolsAutoConfiguration {

  // Created only when a ResilientMcpToolCallbackProvider bean exists. The local tool lists are
  // flattened once, and become an empty list when no such bean is present. The supplier calls
  // getToolCallbacks on every use, so the remote callbacks are never fixed at startup.
  @Bean
  @ConditionalOnBean(ResilientMcpToolCallbackProvider.class)
  public RouterFunction<ServerResponse> webMvcStreamableServerRouterFunction(
      WebMvcStreamableServerTransportProvider streamableServerTransportProvider,
      ObjectProvider<List<McpServerFeatures.SyncToolSpecification>> syncLocalTools,
      ResilientMcpToolCallbackProvider resilientProvider,
      McpServerStreamableHttpProperties properties) {
    // Local tools are fixed here; the resilient provider's callbacks are fetched on each use.
    return new PerCallerToolsRouterFunction(
        streamableServerTransportProvider.getRouterFunction(),
        properties.getMcpEndpoint(),
        syncLocalTools.stream().flatMap(Collection::stream).toList(),
        () -> List.of(resilientProvider.getToolCallbacks()));
  }
}
