/*
 * Runs the OAuth2 defaults post-processor on a bare StandardEnvironment, with the AI plug-in class
 * name given as the plug-ins present, and reads back the endpoint properties it leaves. One test
 * varies the configured issuer URI. The other checks that a value already in the default
 * properties is kept.
 */
package com.ixdaro.springboot.ai.starter.mcpserver.private_;

import static org.assertj.core.api.Assertions.assertThat;

import com.ixdaro.atoti.ai.core.internal.AiPlugin;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.DefaultPropertiesPropertySource;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.StandardEnvironment;

/** With an AI provider plug-in present, the MCP OAuth2 endpoint defaults to on, external with an issuer. */
class McpOAuth2DefaultsEnvironmentPostProcessorTest {

	@ParameterizedTest
	@CsvSource({"'', self-issued,", "http://127.0.0.1:9000/issuer, external, http://127.0.0.1:9000/issuer"})
	void aProviderPluginTurnsTheOAuth2EndpointOn(final String issuer, final String mode, final String servers) {
		final StandardEnvironment environment = new StandardEnvironment();
		environment.getPropertySources().addFirst(new MapPropertySource("application",
				Map.of("spring.security.oauth2.resourceserver.jwt.issuer-uri", issuer)));

		new McpOAuth2DefaultsEnvironmentPostProcessor(List.of(AiPlugin.class.getName()))
				.postProcessEnvironment(environment, new SpringApplication());

		assertThat(environment.getProperty("atoti.server.endpoint.mcp.oauth2.enabled")).isEqualTo("true");
		assertThat(environment.getProperty("atoti.server.endpoint.mcp.oauth2.mode")).isEqualTo(mode);
		assertThat(environment.getProperty("atoti.server.endpoint.mcp.oauth2.authorization-servers")).isEqualTo(servers);
	}

	@Test
	void theApplicationsOwnDefaultPropertiesStay() {
		final StandardEnvironment environment = new StandardEnvironment();
		// Added last as the defaultProperties source, the lowest precedence; its "false" still
		// wins, so the post-processor does not overwrite it, while mode still gets the self-issued
		// default.
		environment.getPropertySources().addLast(
				new DefaultPropertiesPropertySource(Map.of("atoti.server.endpoint.mcp.oauth2.enabled", "false")));

		new McpOAuth2DefaultsEnvironmentPostProcessor(List.of(AiPlugin.class.getName()))
				.postProcessEnvironment(environment, new SpringApplication());

		assertThat(environment.getProperty("atoti.server.endpoint.mcp.oauth2.enabled")).isEqualTo("false");
		assertThat(environment.getProperty("atoti.server.endpoint.mcp.oauth2.mode")).isEqualTo("self-issued");
	}
}
