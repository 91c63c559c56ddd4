package com.ixdaro.springboot.ai.starter.mcpserver.private_.client;

import io.modelcontextprotocol.client.transport.customizer.McpSyncHttpClientRequestCustomizer;
import io.modelcontextprotocol.common.McpTransportContext;

import java.net.URI;
import java.net.http.HttpRequest;

import org.jspecify.annotations.Nullable;
import org.springframework.web.servlet.function.ServerRequest;

/**
 * Stamps the outbound request with the {@link #HEADER_NAME} header whose very presence tells the
 * receiving MCP server that the client is itself an aggregating MCP server: see {@link
 * #isOn(ServerRequest)}.
 */
final class AggregatingServerHeader implements McpSyncHttpClientRequestCustomizer {

  /**
   * Only the presence of the header matters: isOn never reads the value.
   */
  static final String HEADER_NAME = "X-Atoti-Mcp-Aggregating-Server";

  static final String HEADER_VALUE = "true";

  @Override
  public void customize(
      final HttpRequest.Builder builder,
      final String method,
      final URI endpoint,
      final @Nullable String body,
      final @Nullable McpTransportContext context) {
    // Added to every outbound request, whatever its method, endpoint, body or context.
    builder.header(HEADER_NAME, HEADER_VALUE);
  }

  /** Whether the received request comes from an aggregating MCP server. See {@link #HEADER_NAME}. */
  static boolean isOn(final ServerRequest request) {
    // Any value, even an empty one, counts as on; only a missing header counts as off.
    return request.headers().firstHeader(HEADER_NAME) != null;
  }
}
