/*
 * Drives the credentials page through HostBrowser on the licensed host. An anonymous visit is
 * redirected to login, and a token request needs both a login and the XSRF header. The minted
 * token is checked offline against the configured RSA public key, and online by listing MCP tools
 * with it. A second test sends expiries outside the accepted window and expects 400.
 */
package com.ixdaro.springboot.ai.starter.mcpserver.private_.credentials;

import static org.assertj.core.api.Assertions.assertThat;

import com.ixdaro.example.host.LicensedHostTest;
import com.ixdaro.springboot.ai.starter.mcpserver.private_.oauth2.HostBrowser;
import com.ixdaro.web.spring.internal.config.JwtProperties;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jwt.SignedJWT;

import java.net.http.HttpResponse;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

/** The MCP credentials page mints, for the logged-in user, a token that the MCP server accepts. */
@LicensedHostTest
class McpCredentialsTest {

	private static final String TOKENS = "/mcp-credentials/api/tokens";

	@LocalServerPort
	private int port;

	@Autowired
	private JwtProperties jwtProperties;

	@Test
	void aLoggedInUserMintsATokenThatTheMcpServerAccepts() throws Exception {
		final HostBrowser browser = new HostBrowser(port);
		// The expiry is 30 days ahead, written as an ISO-8601 instant by Instant.toString.
		final String body = "{\"expiresAt\":\"" + Instant.now().plus(Duration.ofDays(30)) + "\"}";

		// HostBrowser follows no redirect, so the Location header of the anonymous answer can be
		// checked directly.
		assertThat(HostBrowser.location(browser.get("/mcp-credentials/")))
				.endsWith("/login/index.html?redirectUrl=/mcp-credentials");
		// Even with the XSRF header, a request without a login gets 401.
		assertThat(browser.post(TOKENS, "application/json", body, "X-XSRF-TOKEN", browser.cookie("XSRF-TOKEN"))
				.statusCode()).isEqualTo(401);
		browser.logIn();
		assertThat(browser.get("/mcp-credentials/").body()).contains("<title>MCP credentials</title>");
		// Logged in but without the XSRF header gives 403, so the CSRF check still applies after
		// authentication.
		assertThat(browser.post(TOKENS, "application/json", body).statusCode()).isEqualTo(403);
		final HttpResponse<String> minted = browser.post(TOKENS, "application/json", body,
				"X-XSRF-TOKEN", browser.cookie("XSRF-TOKEN"));

		assertThat(minted.statusCode()).isEqualTo(200);
		// The token is taken out of the JSON answer with a regex on the "token" field rather than
		// by parsing it.
		final SignedJWT token = SignedJWT.parse(minted.body().replaceAll(".*\"token\":\"([^\"]+)\".*", "$1"));
		// The host's public key is configured as Base64-encoded X.509 (SubjectPublicKeyInfo)
		// bytes; it is decoded here to verify the RS512 signature.
		final RSAPublicKey publicKey = (RSAPublicKey) KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(jwtProperties.publicKey())));
		assertThat(token.getHeader().getAlgorithm()).isEqualTo(JWSAlgorithm.RS512);
		assertThat(token.verify(new RSASSAVerifier(publicKey))).isTrue();
		assertThat(token.getJWTClaimsSet().getSubject()).isEqualTo("user");
		assertThat(token.getJWTClaimsSet().getStringListClaim("authorities")).contains("ROLE_USER");
		assertThat(browser.mcpToolNames(token.serialize())).contains("getAvailableCubeNames", "runMdxQuery");
	}

	/** An expiry in the past, or beyond the default maximum lifetime of 365 days, is refused. */
	@ParameterizedTest
	@ValueSource(longs = {-1, 366})
	void anExpiryOutsideTheAllowedLifetimeIsRefused(final long days) throws Exception {
		final HostBrowser browser = new HostBrowser(port);
		browser.logIn();
		// As in the first test, the page is fetched after login before the XSRF-TOKEN cookie is
		// read for the post.
		browser.get("/mcp-credentials/");

		// Both cases lie a whole day outside the window, so the delay between building the body
		// and the server's check cannot bring them inside.
		assertThat(browser.post(TOKENS, "application/json",
				"{\"expiresAt\":\"" + Instant.now().plus(Duration.ofDays(days)) + "\"}",
				"X-XSRF-TOKEN", browser.cookie("XSRF-TOKEN")).statusCode()).isEqualTo(400);
	}
}
