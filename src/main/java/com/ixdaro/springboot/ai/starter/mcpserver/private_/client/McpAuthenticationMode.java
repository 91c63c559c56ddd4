package com.ixdaro.springboot.ai.starter.mcpserver.private_.client;

/** How to authenticate a user when communicating with an MCP server. */
public enum McpAuthenticationMode {
  /* No need for transport headers in anonymous communication. */
  NONE,
  /* Atoti generates a JWT identifying the Atoti user and adds it to the transport headers. */
  ATOTI_JWT,
  /* Atoti passes client credentials through to the MCP server through the transport headers. */
  PASS_THROUGH
}
