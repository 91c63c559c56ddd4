/*
 * Starts the host with four Streamable HTTP client connections set at runtime: three point to an
 * embedded remote MCP server, and one points to port 1, where nothing listens. Tests reach the
 * remote whoAmI tool through the host, either through its /mcp endpoint with McpUserClient or
 * through its chat with ChatToolRuns. They read back the Authorization header the remote received,
 * to show what each authentication mode sends. The remote's port is fixed in a static initializer,
 * before Spring resolves the dynamic properties that refer to it. A JWT from the host's
 * IJwtService plays the bearer caller.
 */
package com.ixdaro.springboot.ai.starter.mcpserver.private_.client;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import com.ixdaro.ai.chat.private_.toolbox.ChatToolRuns;
import com.ixdaro.example.host.AiLicenseExtension;
import com.ixdaro.example.host.ExampleHostApplication;
import com.ixdaro.springboot.ai.starter.mcpserver.private_.McpUserClient;
import com.ixdaro.web.spring.api.jwt.IJwtService;

import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.common.McpTransportContext;
import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.transport.HttpServletStreamableServerTransportProvider;
import io.modelcontextprotocol.spec.McpSchema;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.json.JsonMapper;

/**
 * MCP client connections: a second MCP server on 127.0.0.1 (the SDK's servlet server, one tool {@code whoAmI} that
 * answers the {@code Authorization} header it received) is declared three times, once per authentication mode, next
 * to a connection whose server is down.
 */
@ExtendWith(AiLicenseExtension.class)
@SpringBootTest(classes = ExampleHostApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class McpClientConnectionsTest {

	/**
	 * Static, so the remote server is listening before the DynamicPropertySource suppliers read
	 * its port.
	 */
	private static final int REMOTE_PORT = startRemoteServer();

	@DynamicPropertySource
	static void connections(final DynamicPropertyRegistry registry) {
		final String connections = "spring.ai.mcp.client.streamable-http.connections.";
		for (final String name : List.of("plain", "minted", "forwarded")) {
			registry.add(connections + name + ".url", () -> "http://127.0.0.1:" + REMOTE_PORT);
		}
		registry.add(connections + "minted.authentication", () -> "ATOTI_JWT");
		registry.add(connections + "forwarded.authentication", () -> "PASS_THROUGH");
		registry.add(connections + "down.url", () -> "http://127.0.0.1:1");
	}

	@LocalServerPort
	private int port;

	@Autowired
	private IJwtService jwtService;

	@Autowired
	private JwtDecoder jwtDecoder;

	@Test
	void mcpOffersTheConnectionsToolsAndCallsThemWithTheModesAuthorization() {
		// The token is minted before connecting; the bearer client sends it, and the basic client
		// sends user:user instead.
		final String callerToken = tokenOfTheUser();
		try (McpSyncClient bearer = McpUserClient.connect(port, "Bearer " + callerToken);
				McpSyncClient basic = McpUserClient.connect(port, McpUserClient.basic("user:user"))) {
			// Remote tools are listed under the connection name plus an underscore, e.g.
			// plain_whoAmI. The unreachable down connection contributes none, and the host still
			// serves the others.
			assertThat(bearer.listTools().tools()).extracting(McpSchema.Tool::name)
					.contains("getAvailableCubeNames", "plain_whoAmI", "minted_whoAmI", "forwarded_whoAmI")
					.noneMatch(name -> name.startsWith("down_"));

			// plain sends nothing, so the remote's context extractor records "none"; forwarded
			// copies the caller's own bearer header unchanged.
			assertThat(whoAmI(bearer, "plain")).isEqualTo("none");
			assertThat(whoAmI(bearer, "forwarded")).isEqualTo("Bearer " + callerToken);
			// A caller without a bearer has none to pass through; ATOTI_JWT mints one for it.
			assertThat(whoAmI(basic, "forwarded")).isEqualTo("none");
			// For a basic caller, minted carries a new bearer token; decoding it with the host's
			// JwtDecoder shows that its subject is the caller, user.
			final String minted = whoAmI(basic, "minted");
			assertThat(minted).startsWith("Bearer ");
			assertThat(jwtDecoder.decode(minted.substring("Bearer ".length())).getSubject()).isEqualTo("user");
		}
	}

	@Test
	void anAggregatingServerIsOfferedTheLocalToolsOnly() {
		// McpUserClient sends the extra header with the value "true", which marks the caller as an
		// aggregating server; such a caller sees the local tools but no remote whoAmI.
		try (McpSyncClient aggregating = McpUserClient.connect(port, McpUserClient.basic("user:user"), AggregatingServerHeader.HEADER_NAME)) {
			assertThat(aggregating.listTools().tools()).extracting(McpSchema.Tool::name)
					.contains("getAvailableCubeNames").noneMatch(name -> name.endsWith("_whoAmI"));
		}
	}

	@Test
	void theChatOfABearerCallerCallsTheConnectionsToolsAndListsTheConnectedServers() throws Exception {
		final String callerToken = tokenOfTheUser();
		// The scripted lines call two remote tools and getConnectedServers in one conversation;
		// the results come back keyed by tool name.
		final ChatToolRuns chat = new ChatToolRuns(port, "Bearer " + callerToken);
		final Map<String, String> results = chat.toolResults(chat.conversation(null),
				"call minted_whoAmI {}\ncall forwarded_whoAmI {}\ncall getConnectedServers {}");

		// Through the chat, minted sends a token other than the caller's, while forwarded passes
		// the caller's token on.
		assertThat(results.get("minted_whoAmI")).contains("auth=Bearer ").doesNotContain(callerToken);
		assertThat(results.get("forwarded_whoAmI")).contains("auth=Bearer " + callerToken);
		final List<Map<String, Object>> servers = JsonMapper.builder().build()
				.readValue(results.get("getConnectedServers"), new TypeReference<>() {});
		// Expected order: the host's own server first, then the connections in the order they were
		// registered; down is listed even though it is unreachable.
		assertThat(servers).extracting(server -> server.get("server"), server -> server.get("reachable"))
				.containsExactly(
						tuple("mcp-server", true),
						tuple("plain", true),
						tuple("minted", true),
						tuple("forwarded", true),
						tuple("down", false));
		// Index 1 is plain: its prefix is the connection name plus underscore, and its reported
		// name is the serverInfo name "remote" set in startRemoteServer.
		assertThat(servers.get(1)).containsEntry("toolPrefix", "plain_").containsEntry("reportedName", "remote");
	}

	/** The Authorization header the second server received for the connection's whoAmI call, or "none". */
	private static String whoAmI(final McpSyncClient client, final String connection) {
		// The regex uses (?s) so it matches across line breaks, and it captures up to the first
		// double quote. A bearer value holds no quote, so it comes back whole, and "none" comes
		// back as none.
		final McpSchema.CallToolResult result = client.callTool(new McpSchema.CallToolRequest(connection + "_whoAmI", Map.of()));
		// Spring AI hands on the remote content list as JSON: [{"text":"auth=..."}]
		return ((McpSchema.TextContent) result.content().getFirst()).text().replaceAll("(?s).*auth=([^\"]*)\".*", "$1");
	}

	/** A JWT of the example user from the host's IJwtService. */
	private String tokenOfTheUser() {
		// getToken is called while the example user with ROLE_USER is the current authentication;
		// the finally block clears the context, so the identity does not stay on this test thread.
		SecurityContextHolder.getContext().setAuthentication(UsernamePasswordAuthenticationToken.authenticated("user", null,
				AuthorityUtils.createAuthorityList("ROLE_USER")));
		try {
			return jwtService.getToken();
		} finally {
			SecurityContextHolder.clearContext();
		}
	}

	private static int startRemoteServer() {
		// The context extractor copies the request's Authorization header, or "none" when there is
		// none, into the transport context, where the whoAmI handler reads it back.
		final HttpServletStreamableServerTransportProvider transport = HttpServletStreamableServerTransportProvider.builder()
				.mcpEndpoint("/mcp")
				.contextExtractor(request -> McpTransportContext.create(Map.of("authorization",
						request.getHeader("Authorization") == null ? "none" : request.getHeader("Authorization"))))
				.build();
		// The serverInfo name "remote" set here is what the host later reports as reportedName for
		// each connection.
		McpServer.sync(transport).serverInfo("remote", "1.0")
				.capabilities(McpSchema.ServerCapabilities.builder().tools(false).build())
				.tools(McpServerFeatures.SyncToolSpecification.builder()
						.tool(McpSchema.Tool.builder().name("whoAmI").description("The Authorization header received")
								.inputSchema(Map.of("type", "object")).build())
						.callHandler((exchange, request) -> McpSchema.CallToolResult.builder()
								.addTextContent("auth=" + exchange.transportContext().get("authorization")).build())
						.build())
				.build();
		try {
			final Tomcat tomcat = new Tomcat();
			tomcat.setBaseDir(Files.createTempDirectory("remote-mcp").toString());
			final Connector connector = new Connector();
			connector.setPort(0);
			connector.setProperty("address", "127.0.0.1");
			tomcat.setConnector(connector);
			final Context context = tomcat.addContext("", null);
			Tomcat.addServlet(context, "mcp", transport).setAsyncSupported(true);
			// Mapped at /mcp, the same path given to mcpEndpoint above; the connection URLs give
			// only host and port.
			context.addServletMappingDecoded("/mcp", "mcp");
			tomcat.start();
			return connector.getLocalPort();
		} catch (final Exception e) {
			// Any failure while starting, such as a temp directory or bind error, is rethrown
			// unchecked from the static initializer, so the test class fails to load.
			throw new IllegalStateException(e);
		}
	}
}
