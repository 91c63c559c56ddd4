package com.ixdaro.springboot.ai.starter.mcpserver.private_.credentials;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/** REST API backing the MCP credentials page: lets a signed-in user mint their own MCP bearer token. */
@RestController
@RequestMapping("/mcp-credentials")
public class McpCredentialsController {
    private final McpTokenMinter minter;

    private final McpCredentialsProperties properties;

    public McpCredentialsController(
            final McpTokenMinter minter, final McpCredentialsProperties properties) {
        this.minter = minter;
        this.properties = properties;
    }

    /**
     * Mints an MCP bearer token, signed with the Atoti-managed key, carrying the caller's authorities
     * as the {@code authorities} claim.
     *
     * @param body the requested expiry. The username and authorities are taken from the authenticated
     *     session, never from the request, so they cannot be spoofed.
     * @param auth the authenticated user, or {@code null} for anonymous callers
     * @return the signed JWT together with its expiry
     */
    @PostMapping(value = "/api/tokens")
    public TokenResponse mint(@RequestBody final TokenRequest body, final Authentication auth) {
        // A null authentication means no security context. This check backs up the chain's
        // anyRequest().authenticated() rule.
        if (auth == null || !auth.isAuthenticated()) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED);
        }
        if (body == null || body.expiresAt() == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "expiresAt is required");
        }

        final Instant now = Instant.now();
        final Instant expiry = body.expiresAt();
        // An expiry equal to now is also rejected, so every minted token has a strictly positive
        // lifetime.
        if (!expiry.isAfter(now)) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "expiresAt must be in the future");
        }
        // The lifetime is measured from the server clock. For example, with the default 365-day
        // maximum, an expiry 365 days and one second ahead is rejected. The message truncates to
        // whole days, so a 36-hour maximum is reported as 1 day.
        final Duration requestedLifetime = Duration.between(now, expiry);
        if (requestedLifetime.compareTo(properties.maxLifetime()) > 0) {
            throw new ResponseStatusException(
                    HttpStatus.BAD_REQUEST,
                    "expiresAt exceeds the configured maximum of "
                            + properties.maxLifetime().toDays()
                            + " days");
        }

        // Stream.toList() returns an unmodifiable list. The minter copies it before sorting.
        final List<String> authorities =
                auth.getAuthorities().stream()
                        .map(GrantedAuthority::getAuthority)
                        .toList();

        final String token = minter.mint(auth.getName(), authorities, expiry);
        // The response echoes the requested expiry unchanged, and the token's exp claim is built
        // from the same instant.
        return new TokenResponse(token, expiry);
    }

    /** Request body: the requested expiry (an ISO-8601 instant, e.g. {@code 2027-01-01T00:00:00Z}). */
    public record TokenRequest(Instant expiresAt) {}

    /** Response body: the minted JWT and its expiry. */
    public record TokenResponse(String token, Instant expiresAt) {}
}
