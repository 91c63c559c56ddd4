package com.ixdaro.springboot.ai.starter.mcpserver.private_.credentials;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.security.IAuthorityComparator;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.security.interfaces.RSAPrivateKey;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Mints signed JSON Web Tokens for the MCP credentials helper. The tokens are RSA-signed (RS512)
 * with the given private key.
 *
 * <p>The username goes in the {@code sub} claim, the permissions in the {@code authorities} claim,
 * and the validity window in {@code exp}/{@code nbf}.
 */
public class McpTokenMinter {
    private final JWSSigner signer;
    private final IAuthorityComparator authorityComparator;
    private final String issuer;

    public McpTokenMinter(
            final RSAPrivateKey privateKey, final IAuthorityComparator authorityComparator) {
        signer = new RSASSASigner(privateKey);
        this.authorityComparator = authorityComparator;
        this.issuer = "ixdaro";
    }

    /**
     * Mints a signed MCP bearer token.
     *
     * @param username the caller's username, recorded as the token subject
     * @param authorities the caller's authorities, serialized into the {@code authorities} claim
     * @param expiry the expiry of the token
     * @return the serialized (compact) JWT
     */
    public String mint(
            final String username, final Collection<String> authorities, final Instant expiry) {
        // A single timestamp serves as both iat and nbf, so the token is usable from the moment it
        // is issued. The expiry is not checked here; the controller rejects any expiry that is not
        // after now.
        final Date now = new Date();

        // Sort the authorities when an authority comparator is available
        final List<String> sortedAuthorities = new ArrayList<>(authorities);
        // Sorting acts on the copy made just above. The controller passes an unmodifiable
        // Stream.toList() result, which Collections.sort would reject, and the caller's collection
        // is never changed.
        if (authorityComparator != null) {
            Collections.sort(sortedAuthorities, authorityComparator);
        }

        final JWTClaimsSet claims =
                new JWTClaimsSet.Builder()
                        .subject(username)
                        .claim("authorities", sortedAuthorities)
                        .issuer(issuer)
                        .issueTime(now)
                        .notBeforeTime(now)
                        .expirationTime(Date.from(expiry))
                        // Random unique token identifier (jti).
                        .jwtID(UUID.randomUUID().toString())
                        .build();

        // The header names RS512, so a verifier must accept that algorithm and hold the matching
        // RSA public key.
        final SignedJWT token = new SignedJWT(new JWSHeader(JWSAlgorithm.RS512), claims);
        try {
            token.sign(signer);
        } catch (final JOSEException e) {
            // Signing failures surface as an unchecked exception, with the username as its
            // message.
            throw new IxdaRoRuntimeException(username, e);
        }
        return token.serialize();
    }
}
