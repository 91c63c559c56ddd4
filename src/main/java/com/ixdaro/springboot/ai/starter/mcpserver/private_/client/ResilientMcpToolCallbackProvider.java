package com.ixdaro.springboot.ai.starter.mcpserver.private_.client;

import com.ixdaro.ai.chat.private_.service.utils.LoggerUtils;

import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.ai.mcp.McpConnectionInfo;
import org.springframework.ai.mcp.McpToolFilter;
import org.springframework.ai.mcp.McpToolNamePrefixGenerator;
import org.springframework.ai.mcp.SyncMcpToolCallback;
import org.springframework.ai.mcp.SyncMcpToolCallbackProvider;
import org.springframework.ai.mcp.ToolContextToMcpMetaConverter;
import org.springframework.ai.tool.ToolCallback;

/**
 * The tools of the MCP connections, listed anew on every call and under the caller's identity, so
 * each caller gets the tools its credential reaches at that moment.
 *
 * <p>A connection that cannot be listed is left out with a warning, instead of failing the whole
 * listing. With Atoti's {@link ClientMcpToolNamePrefixGenerator naming}, two connections whose
 * tools would be named alike stop construction.
 *
 * <p>It extends {@link SyncMcpToolCallbackProvider} so that Spring AI's MCP server does not list
 * these tools statically at startup; {@link PerCallerToolsRouterFunction} serves them per call.
 */
public class ResilientMcpToolCallbackProvider extends SyncMcpToolCallbackProvider {

  private final List<McpSyncClient> mcpClients;

  private final McpToolFilter toolFilter;

  private final McpToolNamePrefixGenerator toolNamePrefixGenerator;

  private final ToolContextToMcpMetaConverter toolContextToMcpMetaConverter;

  public ResilientMcpToolCallbackProvider(
      final List<McpSyncClient> mcpClients,
      final McpToolFilter toolFilter,
      final McpToolNamePrefixGenerator toolNamePrefixGenerator,
      final ToolContextToMcpMetaConverter toolContextToMcpMetaConverter) {
    // The parent's own listing and cache are never used: getToolCallbacks is overridden.
    super(toolFilter, mcpClients);
    // Only Atoti's naming derives the prefixes from the connection names; another generator
    // names the tools its own way.
    if (toolNamePrefixGenerator instanceof ClientMcpToolNamePrefixGenerator) {
      ClientMcpToolNamePrefixGenerator.checkPrefixesAreDistinct(
          mcpClients.stream()
              .map(mcpClient -> ClientMcpToolNamePrefixGenerator.connectionName(mcpClient.getClientInfo()))
              .toList());
    }
    this.mcpClients = List.copyOf(mcpClients);
    this.toolFilter = toolFilter;
    this.toolNamePrefixGenerator = toolNamePrefixGenerator;
    this.toolContextToMcpMetaConverter = toolContextToMcpMetaConverter;
  }

  @Override
  public ToolCallback[] getToolCallbacks() {
    // Nothing is cached: each call lists every connection again, as the current caller.
    final Map<String, ToolCallback> toolCallbacksByName = new LinkedHashMap<>();
    for (final McpSyncClient mcpClient : mcpClients) {
      for (final ToolCallback toolCallback : toolCallbacksOf(mcpClient)) {
        final String toolName = toolCallback.getToolDefinition().name();
        // The first tool of a name is kept; a later one of the same name is left out.
        if (toolCallbacksByName.putIfAbsent(toolName, toolCallback) != null) {
          LoggerUtils.CHAT_LOGGER.warn(
              "MCP connection '{}' reports a tool named '{}', a name already taken by another MCP"
                  + " tool; it is left out.",
              connectionName(mcpClient),
              toolName);
        }
      }
    }
    return toolCallbacksByName.values().toArray(ToolCallback[]::new);
  }

  /** The tools of one connection, or none when it cannot be listed. */
  private List<ToolCallback> toolCallbacksOf(final McpSyncClient mcpClient) {
    final List<McpSchema.Tool> tools;
    try {
      // Listing initializes a client that is not initialized yet.
      tools = mcpClient.listTools().tools();
    } catch (final RuntimeException unreachable) {
      LoggerUtils.CHAT_LOGGER.warn(
          "The tools of MCP connection '{}' are left out, as they could not be listed: {}",
          connectionName(mcpClient),
          unreachable.getMessage());
      return List.of();
    }
    // Read after listing, so the initialization result is there.
    final McpConnectionInfo connectionInfo =
        McpConnectionInfo.builder()
            .clientCapabilities(mcpClient.getClientCapabilities())
            .clientInfo(mcpClient.getClientInfo())
            .initializeResult(mcpClient.getCurrentInitializationResult())
            .build();
    return tools.stream()
        .filter(tool -> toolFilter.test(connectionInfo, tool))
        .<ToolCallback>map(
            tool ->
                SyncMcpToolCallback.builder()
                    .mcpClient(mcpClient)
                    .tool(tool)
                    .prefixedToolName(
                        toolNamePrefixGenerator.prefixedToolName(connectionInfo, tool))
                    .toolContextToMcpMetaConverter(toolContextToMcpMetaConverter)
                    .build())
        .toList();
  }

  private static String connectionName(final McpSyncClient mcpClient) {
    return ClientMcpToolNamePrefixGenerator.connectionName(mcpClient.getClientInfo());
  }
}
