/*
 * Wires the MCP client side: bound connection properties become McpConnections, which feed
 * OutboundMcpAuthorizationProvider. That provider reaches every client through two customizers,
 * one setting a per-connection transport context and one adding request headers. The class is
 * ordered before Spring AI's client and tool callback auto-configurations, so its beans are
 * registered before theirs are evaluated. A default tool naming bean and a fallback tool callback
 * provider complete the setup.
 */
package com.ixdaro.springboot.ai.starter.mcpserver.private_.client;

import com.ixdaro.ai.chat.private_.service.utils.LoggerUtils;
import com.ixdaro.ai.common.private_.license.ConditionalOnAiExtensionLicense;
import com.ixdaro.web.spring.api.jwt.IJwtService;

import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.client.transport.HttpClientStreamableHttpTransport;
import io.modelcontextprotocol.client.transport.customizer.DelegatingMcpSyncHttpClientRequestCustomizer;
import io.modelcontextprotocol.client.transport.customizer.McpSyncHttpClientRequestCustomizer;

import java.util.Collection;
import java.util.List;

import org.springframework.ai.mcp.McpToolFilter;
import org.springframework.ai.mcp.McpToolNamePrefixGenerator;
import org.springframework.ai.mcp.ToolContextToMcpMetaConverter;
import org.springframework.ai.mcp.client.common.autoconfigure.McpClientAutoConfiguration;
import org.springframework.ai.mcp.client.common.autoconfigure.McpToolCallbackAutoConfiguration;
import org.springframework.ai.mcp.customizer.McpClientCustomizer;
import org.springframework.ai.mcp.server.common.autoconfigure.properties.McpServerProperties;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.LazyInitializationExcludeFilter;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;

/**
 * Completes Spring AI's MCP-client configuration for Atoti's use cases of chat over one or more
 * external MCP servers.
 *
 * <p>It names the MCP tools after their connection, authorizes the outbound MCP requests through
 * {@link OutboundMcpAuthorizationProvider} and marks them with {@link AggregatingServerHeader}.
 *
 * <p>When Spring AI's own MCP tool callback provider is switched off, it registers a {@link
 * ResilientMcpToolCallbackProvider} instead.
 */
@AutoConfiguration
@ConditionalOnAiExtensionLicense
@ConditionalOnClass({McpClient.class, McpClientAutoConfiguration.class})
@ConditionalOnProperty(
    prefix = "spring.ai.mcp.client",
    name = "enabled",
    havingValue = "true",
    matchIfMissing = true)
@AutoConfigureBefore({McpClientAutoConfiguration.class, McpToolCallbackAutoConfiguration.class})
@EnableConfigurationProperties(StreamableHttpMcpConnectionsProperties.class)
public class AdditionalMcpClientAutoConfiguration {

  private static final String MCP_SERVER_PROTOCOL_PROPERTY = "spring.ai.mcp.server.protocol";

  private static final String MCP_SERVER_ENABLED_PROPERTY = "spring.ai.mcp.server.enabled";

  /**
   * Registered when {@code spring.ai.mcp.client.toolcallback.enabled} is {@code false}, in place
   * of the tool callback provider of Spring AI's MCP-client auto-configuration; it permits the
   * application to come up even when one of the MCP connections is broken or not reachable.
   */
  @Bean
  @ConditionalOnProperty(
      prefix = "spring.ai.mcp.client.toolcallback",
      name = "enabled",
      havingValue = "false")
  public ResilientMcpToolCallbackProvider mcpToolCallbackProvider(
      final ObjectProvider<List<McpSyncClient>> syncMcpClients,
      final ObjectProvider<McpToolFilter> toolFilter,
      final ObjectProvider<McpToolNamePrefixGenerator> mcpToolNamePrefixGenerator,
      final ObjectProvider<ToolContextToMcpMetaConverter> toolContextToMcpMetaConverter) {
    // Every List of sync clients is flattened into one list, and no client beans give an empty
    // list. The filter and meta converter fall back to an accept-all filter and the default
    // converter when there are none or several, but naming has no fallback, see soleToolNaming.
    return new ResilientMcpToolCallbackProvider(
        syncMcpClients.stream().flatMap(Collection::stream).toList(),
        toolFilter.getIfUnique(() -> (info, tool) -> true),
        soleToolNaming(mcpToolNamePrefixGenerator),
        toolContextToMcpMetaConverter.getIfUnique(ToolContextToMcpMetaConverter::defaultConverter));
  }

  /** Keeps the {@link ResilientMcpToolCallbackProvider} out of lazy initialization. */
  @Bean
  static LazyInitializationExcludeFilter mcpToolCallbackProviderLazyInitExcludeFilter() {
    // Static, so the filter can be created without instantiating this configuration class. It
    // makes the provider be created at startup rather than on first use.
    return LazyInitializationExcludeFilter.forBeanTypes(ResilientMcpToolCallbackProvider.class);
  }

  private static McpToolNamePrefixGenerator soleToolNaming(
      final ObjectProvider<McpToolNamePrefixGenerator> mcpToolNamePrefixGenerator) {
    // getIfUnique returns null both when there is no candidate and when there are several without
    // a primary one.
    final McpToolNamePrefixGenerator soleToolNaming = mcpToolNamePrefixGenerator.getIfUnique();
    // The default naming bean below backs off only when another exists, so at least one candidate
    // is always present and null can only mean several.
    if (soleToolNaming == null) {
      throw new IllegalStateException(
          "Several "
              + McpToolNamePrefixGenerator.class.getSimpleName()
              + " beans are declared, so there is no telling which one names the tools of the MCP"
              + " servers. Leave none declared to get Atoti's own naming, which names every MCP"
              + " tool after the connection it came from, or declare exactly one to replace it.");
    }

    return soleToolNaming;
  }

  @Bean
  @ConditionalOnMissingBean
  public McpToolNamePrefixGenerator mcpToolNamePrefixGenerator() {
    // Prefixes each tool with its formatted connection name and an underscore. It caps names at 64
    // characters by replacing the overflow with an 8-hex-character SHA-256 digest.
    return new ClientMcpToolNamePrefixGenerator();
  }

  @Bean
  @ConditionalOnMissingBean
  public McpConnections mcpConnections(
      StreamableHttpMcpConnectionsProperties streamableHttpMcpConnectionsProperties,
      Environment environment) {
    McpConnections mcpConnections =
        new McpConnections(streamableHttpMcpConnectionsProperties, environment);

    // Runs once, while the bean is created, so the warning appears at startup rather than on each
    // request.
    warnIfTheEndpointCannotReportThem(mcpConnections, environment);

    return mcpConnections;
  }

  /**
   * Logs a warning when MCP connections are declared but this server's enabled MCP endpoint runs
   * on a transport other than the streamable one, and so will not report their tools.
   */
  private static void warnIfTheEndpointCannotReportThem(
      final McpConnections mcpConnections, final Environment environment) {
    // No declared connections, or an endpoint explicitly switched off, means there is nothing to
    // warn about. The enabled property counts as true when absent.
    if (mcpConnections.declared().isEmpty() || disabled(MCP_SERVER_ENABLED_PROPERTY, environment)) {
      return;
    }

    // An unset protocol defaults to the streamable one, so leaving the property out never triggers
    // the warning.
    final String protocol =
        environment.getProperty(
            MCP_SERVER_PROTOCOL_PROPERTY, McpServerProperties.ServerProtocol.STREAMABLE.name());
    // Compared ignoring case, so for example a lowercase streamable value also passes.
    if (McpServerProperties.ServerProtocol.STREAMABLE.name().equalsIgnoreCase(protocol)) {
      return;
    }

    // For example, two declared connections with any non-streamable protocol log once with a count
    // of 2 and that protocol's value.
    LoggerUtils.CHAT_LOGGER.warn(
        "{} MCP connection(s) are declared, but this server's MCP endpoint runs on the {}"
            + " transport and will not report their tools; only chat will offer them. Leave {}"
            + " unset, or set it to {}, for an external MCP client to see them too.",
        mcpConnections.declared().size(),
        protocol,
        MCP_SERVER_PROTOCOL_PROPERTY,
        McpServerProperties.ServerProtocol.STREAMABLE);
  }

  private static boolean disabled(final String property, final Environment environment) {
    // Absence yields true, so a property is treated as disabled only when it is explicitly false.
    final Boolean enabled = environment.getProperty(property, Boolean.class, true);
    return !enabled;
  }

  @Bean
  @ConditionalOnMissingBean
  public OutboundMcpAuthorizationProvider outboundMcpAuthorizationProvider(
      final McpConnections mcpConnections, final ObjectProvider<IJwtService> jwtServiceProvider) {
    // The JWT service is taken through an ObjectProvider, so this bean can be built even when no
    // such service is declared; resolving it is left to the provider.
    return new OutboundMcpAuthorizationProvider(mcpConnections, jwtServiceProvider);
  }

  @Bean
  public McpClientCustomizer<McpClient.SyncSpec> atotiMcpSyncClientAuthorizationCustomizer(
      final OutboundMcpAuthorizationProvider outboundMcpAuthorizationProvider) {
    // The supplier is invoked when a context is needed, not when the client is built, so each call
    // reads the current context for the captured connection name.
    return (connectionName, syncSpec) ->
        syncSpec.transportContextProvider(
            () -> outboundMcpAuthorizationProvider.currentContext(connectionName));
  }

  @Bean
  public McpClientCustomizer<HttpClientStreamableHttpTransport.Builder>
      atotiMcpStreamableHttpRequestCustomizer(
          final OutboundMcpAuthorizationProvider outboundMcpAuthorizationProvider) {
    // One delegating customizer is shared by all connections and applies authorization first, then
    // the aggregating-server header. Connection-specific details reach it only through the
    // transport context passed to each request.
    final McpSyncHttpClientRequestCustomizer httpRequestCustomizer =
        new DelegatingMcpSyncHttpClientRequestCustomizer(
            List.of(outboundMcpAuthorizationProvider, new AggregatingServerHeader()));

    // The connection name is ignored here because the same customizer suits every streamable HTTP
    // transport.
    return (connectionName, transportBuilder) ->
        transportBuilder.httpRequestCustomizer(httpRequestCustomizer);
  }
}
