/*
 * Drives, over HTTP against the running licensed host, the authorization-code flow with PKCE that
 * an MCP client and its user go through, and then a denial. The allow test discovers the
 * registration endpoint and registers a client. It follows the consent page to the login, logs in,
 * posts the consent form and exchanges the code at the token endpoint. It then checks the token's
 * authorities, that the served JWKS key matches the host's configured public key, and that the
 * token lists MCP tools. The session set by logIn carries to later calls of the same HostBrowser,
 * so the order of requests matters.
 */
package com.ixdaro.springboot.ai.starter.mcpserver.private_.oauth2.authserver;

import static org.assertj.core.api.Assertions.assertThat;

import com.ixdaro.example.host.LicensedHostTest;
import com.ixdaro.springboot.ai.starter.mcpserver.private_.oauth2.HostBrowser;
import com.ixdaro.web.spring.internal.config.JwtProperties;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jwt.SignedJWT;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/** The OAuth2 flow of an MCP client against the built-in authorization server, the user consenting in a browser. */
@LicensedHostTest
class McpAuthorizationServerTest {

	/**
	 * Registered as the client's only redirect URI and sent again at authorize and token time. The
	 * tests only compare Location headers against it.
	 */
	private static final String REDIRECT_URI = "http://127.0.0.1:9/callback";
	private static final String FORM = "application/x-www-form-urlencoded";

	@LocalServerPort
	private int port;

	@Autowired
	private JwtProperties jwtProperties;

	@Test
	void anMcpClientRegistersIsAuthorizedByTheUserAndCallsTheMcpServer() throws Exception {
		final HostBrowser browser = new HostBrowser(port);
		final String registrationEndpoint = json(browser.get("/.well-known/oauth-authorization-server"))
				.get("registration_endpoint").asString();
		final String clientId = json(browser.post(registrationEndpoint, "application/json",
				"{\"redirect_uris\":[\"" + REDIRECT_URI + "\"],\"client_name\":\"Test client\"}")).get("client_id").asString();
		// Two UUIDs joined by a dash give 36 + 1 + 36 = 73 characters, inside PKCE's allowed
		// verifier length of 43 to 128.
		final String verifier = UUID.randomUUID() + "-" + UUID.randomUUID();

		// An anonymous browser is sent to the consent page, which asks for the login.
		final String consent = HostBrowser.location(browser.get(authorizeUrl(clientId, verifier), "Accept", "text/html"));
		assertThat(consent).contains("/oauth2/consent?req=");
		// Before logIn the consent URL itself redirects to the login page; after it, the same URL
		// returns the form.
		assertThat(HostBrowser.location(browser.get(consent))).endsWith("/login/index.html");
		browser.logIn();
		final String page = browser.get(consent).body();
		// The page must show the registered client_name and each scope requested in authorizeUrl.
		assertThat(page).contains("<strong>Test client</strong>", "<li>mcp.read</li>", "<li>mcp.write</li>");

		// Posting allow redirects back to the authorize endpoint. Fetching that as a browser then
		// gives the redirect to the client with the code and the state xyz sent in authorizeUrl.
		final String authorize = HostBrowser.location(browser.post("/oauth2/consent", FORM, decision(page, "allow")));
		final String callback = HostBrowser.location(browser.get(authorize, "Accept", "text/html"));
		assertThat(callback).startsWith(REDIRECT_URI + "?code=").endsWith("&state=xyz");
		// The regex keeps the code between code= and the next &. The verifier sent here must be
		// the one whose hash went into the challenge, or the PKCE check fails.
		final String accessToken = json(browser.post("/oauth2/token", FORM, "grant_type=authorization_code&code="
				+ callback.replaceAll(".*code=([^&]+).*", "$1") + "&redirect_uri=" + encode(REDIRECT_URI)
				+ "&client_id=" + clientId + "&code_verifier=" + verifier)).get("access_token").asString();

		// The access token is a signed JWT whose authorities claim carries the logged-in user's
		// role.
		assertThat(SignedJWT.parse(accessToken).getJWTClaimsSet().getStringListClaim("authorities")).contains("ROLE_USER");
		// The first JWKS key must be the host's RSA key. Its modulus is compared with that of the
		// public key decoded from JwtProperties as base64 X.509 bytes.
		final RSAKey served = (RSAKey) JWKSet.parse(browser.get("/oauth2/jwks").body()).getKeys().getFirst();
		assertThat(served.toRSAPublicKey().getModulus()).isEqualTo(((RSAPublicKey) KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(jwtProperties.publicKey())))).getModulus());
		// The token must be accepted by the MCP endpoint, whose tool list includes a cube tool.
		assertThat(browser.mcpToolNames(accessToken)).contains("getAvailableCubeNames");
	}

	@Test
	void denyingSendsAccessDeniedToTheClient() throws Exception {
		final HostBrowser browser = new HostBrowser(port);
		// The registration path is fixed here, whereas the first test reads it from discovery. No
		// client_name is given.
		final String clientId = json(browser.post("/register", "application/json",
				"{\"redirect_uris\":[\"" + REDIRECT_URI + "\"]}")).get("client_id").asString();
		// Logging in before authorizing means the consent URL returns the form directly.
		browser.logIn();

		// Any 43-character verifier, PKCE's minimum length, serves here, since no code is ever
		// exchanged.
		final String consent = HostBrowser.location(browser.get(authorizeUrl(clientId, "v".repeat(43)), "Accept", "text/html"));
		final String page = browser.get(consent).body();

		// Deny sends the client to its redirect URI with error=access_denied and the original
		// state, and no code.
		assertThat(HostBrowser.location(browser.post("/oauth2/consent", FORM, decision(page, "deny"))))
				.isEqualTo(REDIRECT_URI + "?error=access_denied&state=xyz");
	}

	/**
	 * The challenge is the unpadded base64url SHA-256 of the verifier's ASCII bytes, as S256
	 * requires. The fixed state xyz is what both tests expect back.
	 */
	private static String authorizeUrl(final String clientId, final String verifier) throws Exception {
		final String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
				MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
		return "/oauth2/authorize?response_type=code&client_id=" + clientId + "&redirect_uri=" + encode(REDIRECT_URI)
				+ "&scope=" + encode("mcp.read mcp.write") + "&state=xyz&code_challenge=" + challenge
				+ "&code_challenge_method=S256";
	}

	/** The consent form's fields, with the decision. */
	private static String decision(final String page, final String decision) {
		// Both values are taken from the HTML with dot-all regexes that capture the value
		// attribute following name="req" and name="_csrf". Only the CSRF token is URL-encoded, so
		// req is sent exactly as scraped. If a field is absent, the regex does not match and
		// replaceAll returns the whole page.
		return "req=" + page.replaceAll("(?s).*name=\"req\" value=\"([^\"]+)\".*", "$1") + "&decision=" + decision
				+ "&_csrf=" + encode(page.replaceAll("(?s).*name=\"_csrf\" value=\"([^\"]+)\".*", "$1"));
	}

	private static JsonNode json(final HttpResponse<String> response) {
		return JsonMapper.shared().readTree(response.body());
	}

	private static String encode(final String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
