package com.ixdaro.springboot.ai.starter.mcpserver.private_.client;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.springframework.ai.mcp.client.common.autoconfigure.properties.McpStreamableHttpClientProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The Streamable HTTP connections as Atoti reads them, bound from the same prefix as Spring AI's
 * {@link McpStreamableHttpClientProperties}: each connection keeps Spring AI's {@code url} and
 * {@code endpoint} keys and adds the {@code authentication} of {@link McpConnectionProperties}.
 *
 * <p>Spring AI's connection type is a final record, so it cannot carry the added key; both classes
 * bind the same entries, each reading the keys it knows.
 */
@Getter
@ConfigurationProperties(McpStreamableHttpClientProperties.CONFIG_PREFIX)
public class StreamableHttpMcpConnectionsProperties {

  /**
   * The connections by name, in the order they are declared. Bound into this map, so it starts
   * empty rather than null.
   */
  private final Map<String, Connection> connections = new LinkedHashMap<>();

  /** One Streamable HTTP connection. */
  @Getter
  @Setter
  public static class Connection extends McpConnectionProperties {

    /**
     * The path of the MCP endpoint on the server, read by Spring AI's transport; declared here so
     * that the key is accepted.
     */
    private String endpoint;
  }
}
