/*
 * Adapts declared MCP connections and the connected sync clients to the ConnectedServers view.
 * declared() lists each declared connection with its address and an optional tool prefix.
 * identify() finds the client for a connection name, pings it, and turns its stored initialization
 * result into a ServerIdentity. The client map is built once in the constructor, keyed by the
 * connection name that ClientMcpToolNamePrefixGenerator derives from each client's info. Absent or
 * unreachable pieces yield null rather than an exception.
 */
package com.ixdaro.springboot.ai.starter.chat.private_;

import com.ixdaro.ai.chat.private_.service.utils.LoggerUtils;
import com.ixdaro.ai.chat.private_.toolbox.components.ConnectedServers;
import com.ixdaro.springboot.ai.starter.mcpserver.private_.client.ClientMcpToolNamePrefixGenerator;
import com.ixdaro.springboot.ai.starter.mcpserver.private_.client.McpConnections;

import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.springframework.ai.mcp.McpToolNamePrefixGenerator;

/**
 * {@link ConnectedServers} backed by the declared MCP connections ({@link McpConnections}) and the
 * connected {@link McpSyncClient}s: declared connections give the tool prefix, and each connected
 * client identifies the live server.
 */
public class McpConnectedServers implements ConnectedServers {

  private final McpConnections mcpConnections;
  /**
   * Insertion-ordered map from derived connection name to client; clients whose derived name is
   * empty are left out, so identify returns null for them.
   */
  private final Map<String, McpSyncClient> mcpClientsByConnectionName;
  /**
   * May be null; null, like any generator other than ClientMcpToolNamePrefixGenerator, fails the
   * instanceof test in toolPrefixFor and gives no prefix.
   */
  private final @Nullable McpToolNamePrefixGenerator mcpToolNamePrefixGenerator;

  public McpConnectedServers(
      final McpConnections mcpConnections,
      final List<McpSyncClient> mcpClients,
      final @Nullable McpToolNamePrefixGenerator mcpToolNamePrefixGenerator) {
    this.mcpConnections = mcpConnections;
    this.mcpClientsByConnectionName = byConnectionName(mcpClients);
    this.mcpToolNamePrefixGenerator = mcpToolNamePrefixGenerator;
  }

  @Override
  public Collection<ConnectedServer> declared() {
    // Builds one ConnectedServer per declared connection, in the order mcpConnections.declared()
    // yields them, with a null prefix wherever toolPrefixFor declines.
    return mcpConnections.declared().stream()
        .map(
            connection ->
                new ConnectedServer(
                    connection.name(),
                    connection.address(),
                    toolPrefixFor(connection.name())))
        .toList();
  }

  @Override
  public @Nullable ServerIdentity identify(final String connectionName) {
    // A declared connection may have no client; that is not an error.
    final McpSyncClient mcpClient = mcpClientsByConnectionName.get(connectionName);
    if (mcpClient == null) {
      return null;
    }
    // Ping to check the server is still reachable, then read the stored initialization result.
    final McpSchema.InitializeResult initializationResult;
    try {
      mcpClient.ping();
      initializationResult = mcpClient.getCurrentInitializationResult();
    } catch (final RuntimeException unreachable) {
      LoggerUtils.CHAT_LOGGER
          .atDebug()
          .log(
              () ->
                  "Could not reach MCP server '"
                      + connectionName
                      + "': "
                      + unreachable.getMessage());
      // Any runtime failure of the ping or the read is logged at debug only and reported as an
      // unknown server, so one unreachable server does not abort the caller.
      return null;
    }
    // Without a stored initialization result there is no server info to report.
    if (initializationResult == null) {
      return null;
    }
    final McpSchema.Implementation serverInfo = initializationResult.serverInfo();
    // The display name prefers the title and falls back to the name, e.g. title null and name "x"
    // gives "x"; version and instructions pass through unchanged.
    return new ServerIdentity(
        serverInfo.title() != null ? serverInfo.title() : serverInfo.name(),
        serverInfo.version(),
        initializationResult.instructions());
  }

  private @Nullable String toolPrefixFor(final String connectionName) {
    // A prefix is given only when both hold: the configured generator is the client one, and the
    // connection name carries its prefix.
    return this.mcpToolNamePrefixGenerator instanceof ClientMcpToolNamePrefixGenerator
            && ClientMcpToolNamePrefixGenerator.carriesItsPrefix(connectionName)
        ? ClientMcpToolNamePrefixGenerator.toolPrefixFor(connectionName)
        : null;
  }

  private static Map<String, McpSyncClient> byConnectionName(
      final List<McpSyncClient> mcpClients) {
    final Map<String, McpSyncClient> mcpClientsByConnectionName = new LinkedHashMap<>();
    for (final McpSyncClient mcpClient : mcpClients) {
      final String connectionName =
          ClientMcpToolNamePrefixGenerator.connectionName(mcpClient.getClientInfo());
      // A client with an empty derived name is skipped. With duplicate names, the later client in
      // the list replaces the earlier one while the key keeps its first position.
      if (!connectionName.isEmpty()) {
        mcpClientsByConnectionName.put(connectionName, mcpClient);
      }
    }
    return mcpClientsByConnectionName;
  }
}
