package com.ixdaro.springboot.ai.starter.mcpserver.private_.client;

import lombok.Getter;
import lombok.Setter;

/** Settings shared by every connection on a transport, and their defaults. */
@Getter
@Setter
public abstract class McpConnectionProperties {

  /** The server's address. A missing or blank one leaves the connection without an address. */
  private String url;

  /** How this connection presents a user's identity to the server. None by default. */
  private McpAuthenticationMode authentication = McpAuthenticationMode.NONE;
}
