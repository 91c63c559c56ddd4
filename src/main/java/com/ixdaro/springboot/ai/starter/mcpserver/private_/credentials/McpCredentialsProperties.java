package com.ixdaro.springboot.ai.starter.mcpserver.private_.credentials;

import java.time.Duration;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Configuration of the MCP credentials helper, bound from the {@code atoti.mcp.credentials}
 * property prefix. The feature is disabled by default; it is turned on through {@code
 * atoti.mcp.credentials.enabled=true}.
 *
 * @param maxLifetime the longest lifetime a user can request for an MCP token. Defaults to one year
 *     when missing, zero or negative, which keeps non-expiring tokens off the table.
 */
@ConfigurationProperties("atoti.mcp.credentials")
public record McpCredentialsProperties(Duration maxLifetime) {
    public McpCredentialsProperties {
        // Normalising in the compact constructor means every instance carries a positive
        // maxLifetime. This holds even when the property is absent, so the controller compares
        // against it without a null check.
        if (maxLifetime == null || maxLifetime.isNegative() || maxLifetime.isZero()) {
            maxLifetime = Duration.ofDays(365);
        }
    }
}
