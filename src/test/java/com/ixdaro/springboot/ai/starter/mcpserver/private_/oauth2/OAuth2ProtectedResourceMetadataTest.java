/*
 * Runs the licensed example host with its default OAuth2 settings. It checks that the
 * protected-resource document names the host's own base URL as both resource and authorization
 * server, with header-only bearer tokens and no scopes_supported key. It also checks that an
 * anonymous MCP POST is refused with a 401 whose challenge links to that document.
 */
package com.ixdaro.springboot.ai.starter.mcpserver.private_.oauth2;

import static org.assertj.core.api.Assertions.assertThat;

import com.ixdaro.example.host.LicensedHostTest;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.web.server.LocalServerPort;

import tools.jackson.databind.json.JsonMapper;

/** Self-issued mode: the host is its own authorization server, and an anonymous MCP call is sent to the document. */
@LicensedHostTest
class OAuth2ProtectedResourceMetadataTest {

	@LocalServerPort
	private int port;

	@Test
	void theDocumentNamesTheHostAsItsAuthorizationServer() throws Exception {
		final HostBrowser browser = new HostBrowser(port);

		// browser.base() is the running host's origin, so the expected values follow the random
		// port.
		assertThat(JsonMapper.shared().readValue(browser.get("/.well-known/oauth-protected-resource").body(), Map.class))
				.containsOnly(Map.entry("resource", browser.base()), Map.entry("authorization_servers", List.of(browser.base())),
						Map.entry("bearer_methods_supported", List.of("header")));
		final HttpResponse<String> mcp = browser.post("/mcp", "application/json", "{}");
		assertThat(mcp.statusCode()).isEqualTo(401);
		assertThat(mcp.headers().firstValue("WWW-Authenticate")).hasValue(
				"Bearer realm=\"mcp\", resource_metadata=\"" + browser.base() + "/.well-known/oauth-protected-resource\"");
	}
}
