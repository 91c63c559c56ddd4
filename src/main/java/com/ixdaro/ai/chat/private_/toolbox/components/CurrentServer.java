package com.ixdaro.ai.chat.private_.toolbox.components;

import com.ixdaro.ai.chat.private_.service.utils.ClientFacingAddress;

import org.jspecify.annotations.Nullable;

/**
 * The current MCP server.
 *
 * @param name         the server name
 * @param version      the server version, if known
 * @param instructions the instructions sent by the server, if any
 */
public record CurrentServer(
    String name,
    @Nullable String version,
    @Nullable String instructions
) {

    /**
     * Stands in for a missing name so that a server built through named never has a null or blank
     * name.
     */
    static final String UNNAMED = "this server";

    /**
     * Builds a current server, substituting {@value UNNAMED} when no name is available.
     *
     * @param name         the server name, possibly {@code null} or blank
     * @param version      the server version, possibly {@code null}
     * @param instructions the instructions sent by the server, possibly {@code null}
     * @return the current server
     */
    public static CurrentServer named(
        @Nullable final String name,
        @Nullable final String version,
        @Nullable final String instructions
    ) {
        // A blank name such as "  " counts as missing. Version and instructions pass through
        // unchanged, null included.
        final var resolvedName =
            name == null || name.isBlank()
            ? UNNAMED
            : name;
        return new CurrentServer(resolvedName, version, instructions);
    }

    /**
     * The address clients reach this server at.
     *
     * @return the client facing address, or {@code null} if unknown
     */
    public @Nullable String address() {
        // Read on each call rather than stored as a component, so the address takes no part in
        // equals, hashCode or toString.
        return ClientFacingAddress.current();
    }
}
