/*
 * Binds the streamable-http connection properties from a MockEnvironment and builds McpConnections
 * from them. It checks that the authentication key is read for each connection, and that an
 * unknown key under a connection stops construction.
 */
package com.ixdaro.springboot.ai.starter.mcpserver.private_.client;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatIllegalStateException;

import org.junit.jupiter.api.Test;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.mock.env.MockEnvironment;

/** The keys of a Streamable HTTP connection: Spring AI's and the authentication mode, and no other. */
class McpConnectionsTest {

	private static final String CONNECTIONS = "spring.ai.mcp.client.streamable-http.connections.";

	@Test
	void aConnectionReadsItsModeBesideSpringAisKeysAndAMisspeltKeyStopsTheStart() {
		final MockEnvironment environment = new MockEnvironment()
				.withProperty(CONNECTIONS + "crm.url", "http://127.0.0.1:9")
				.withProperty(CONNECTIONS + "crm.endpoint", "/mcp")
				.withProperty(CONNECTIONS + "crm.authentication", "ATOTI_JWT");
		assertThat(connections(environment).authenticationFor("crm")).isEqualTo(McpAuthenticationMode.ATOTI_JWT);

		// The same environment gets a misspelt key added; the exception message is expected to
		// name that key in brackets.
		environment.withProperty(CONNECTIONS + "crm.authentification", "PASS_THROUGH");
		assertThatIllegalStateException().isThrownBy(() -> connections(environment))
				.withMessageContaining("[authentification]");
	}

	private static McpConnections connections(final MockEnvironment environment) {
		// bindOrCreate gives an empty properties object when nothing binds, and the environment
		// itself is passed alongside the bound properties.
		return new McpConnections(Binder.get(environment).bindOrCreate("spring.ai.mcp.client.streamable-http",
				StreamableHttpMcpConnectionsProperties.class), environment);
	}
}
