package com.ixdaro.ai.chat.private_.toolbox.components;

import java.util.Collection;

import org.jspecify.annotations.Nullable;

/**
 * Abstraction representing the Model Context Protocol (MCP) servers declared in the project configuration.
 */
public interface ConnectedServers {

    /**
     * Returns the configured connections, in their declared order.
     *
     * @return the connections
     */
    Collection<ConnectedServer> declared();

    /**
     * Identifies the server behind a tool name, or {@code null} when that name
     * matches no connected server.
     *
     * @param toolName a tool name, possibly prefixed
     * @return the server that exposes the tool, if any
     */
    @Nullable ServerIdentity identify(String toolName);

    /**
     * Identifies an MCP server.
     *
     * @param reportedName the name reported by the server
     * @param version      the version reported by the server, if any
     * @param instructions the human-readable instructions sent by the server, if any
     */
    record ServerIdentity(
        String reportedName,
        @Nullable String version,
        @Nullable String instructions
    ) {
    }

    /**
     * A declared connection.
     *
     * @param name       the connection name
     * @param url        the server URL, if the connection has one
     * @param toolPrefix the tool prefix, if configured
     */
    record ConnectedServer(
        String name,
        @Nullable String url,
        @Nullable String toolPrefix
    ) {
    }
}
