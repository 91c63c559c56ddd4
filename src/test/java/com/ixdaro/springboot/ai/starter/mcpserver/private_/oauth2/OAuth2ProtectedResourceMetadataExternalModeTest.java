/*
 * Boots the example host on a random port with MCP OAuth2 turned on in external mode, with a
 * configured issuer, resource and scope, and checks through a HostBrowser what an MCP client sees.
 * The metadata document must repeat exactly the configured resource, issuer and scope, plus
 * header-only bearer use. An anonymous MCP POST must get a 401 whose challenge points at that
 * document. The host must also not answer as an authorization server itself.
 */
package com.ixdaro.springboot.ai.starter.mcpserver.private_.oauth2;

import static org.assertj.core.api.Assertions.assertThat;

import com.ixdaro.example.host.AiLicenseExtension;
import com.ixdaro.example.host.ExampleHostApplication;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

import tools.jackson.databind.json.JsonMapper;

/** External mode: the document names the configured issuer, resource and scopes. */
@ExtendWith(AiLicenseExtension.class)
@SpringBootTest(
		classes = ExampleHostApplication.class,
		webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
		properties = {
				"atoti.server.endpoint.mcp.oauth2.enabled=true",
				"atoti.server.endpoint.mcp.oauth2.mode=external",
				"atoti.server.endpoint.mcp.oauth2.authorization-servers=http://127.0.0.1:9/issuer",
				"atoti.server.endpoint.mcp.oauth2.resource=http://127.0.0.1:9/mcp",
				"atoti.server.endpoint.mcp.oauth2.scopes-supported=mcp.read"})
class OAuth2ProtectedResourceMetadataExternalModeTest {

	@LocalServerPort
	private int port;

	@Test
	void theDocumentNamesTheConfiguredIssuer() throws Exception {
		final HostBrowser browser = new HostBrowser(port);

		// containsOnly fails on any extra key, so a new metadata field needs adding here too.
		// scopes_supported appears here only because scopes-supported is set, unlike in the
		// self-issued test.
		assertThat(JsonMapper.shared().readValue(browser.get("/.well-known/oauth-protected-resource").body(), Map.class))
				.containsOnly(Map.entry("resource", "http://127.0.0.1:9/mcp"),
						Map.entry("authorization_servers", List.of("http://127.0.0.1:9/issuer")),
						Map.entry("bearer_methods_supported", List.of("header")), Map.entry("scopes_supported", List.of("mcp.read")));
		final HttpResponse<String> mcp = browser.post("/mcp", "application/json", "{}");
		assertThat(mcp.statusCode()).isEqualTo(401);
		assertThat(mcp.headers().firstValue("WWW-Authenticate"))
				.hasValue("Bearer realm=\"mcp\", resource_metadata=\"http://127.0.0.1:9/.well-known/oauth-protected-resource\"");
		// In external mode the host serves no authorization-server metadata of its own. Any status
		// other than 200 passes.
		assertThat(browser.get("/.well-known/oauth-authorization-server").statusCode()).isNotEqualTo(200);
	}
}
