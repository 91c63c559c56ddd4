/*
 * Checks, on a started licensed host, the property values that the environment post-processors
 * contribute when nothing overrides them: retry counts, MCP server and client settings, and
 * tool-search advisor settings. Each value is read through the injected Spring Environment, so it
 * is whatever the winning property source holds.
 */
package com.ixdaro.springboot.ai.starter.common.private_;

import static org.assertj.core.api.Assertions.assertThat;

import com.ixdaro.example.host.LicensedHostTest;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;

/** The environment post-processors' defaults, as the licensed host sees them. */
@LicensedHostTest
class EnvironmentDefaultsTest {

	@Autowired
	private Environment environment;

	@Test
	void theRetryMcpAndToolSearchDefaultsAreSet() {
		assertThat(environment.getProperty("spring.ai.retry.max-attempts")).isEqualTo("5");
		assertThat(environment.getProperty("spring.ai.openai.max-retries")).isEqualTo("4");
		assertThat(environment.getProperty("spring.ai.mcp.server.protocol")).isEqualTo("STREAMABLE");
		// The server flag only has to differ from "false", so an unset property (null) passes as
		// well.
		assertThat(environment.getProperty("spring.ai.mcp.server.enabled")).isNotEqualTo("false");
		assertThat(environment.getProperty("spring.ai.mcp.client.initialized")).isEqualTo("false");
		assertThat(environment.getProperty("spring.ai.mcp.client.toolcallback.enabled")).isEqualTo("false");
		assertThat(environment.getProperty("spring.ai.chat.client.tool-search-advisor.tool-index-type")).isEqualTo("lucene");
		assertThat(environment.getProperty("spring.ai.chat.client.tool-search-advisor.reference-tool-name-accumulation"))
				.isEqualTo("false");
		assertThat(environment.getProperty("spring.ai.chat.client.tool-search-advisor.enabled")).isEqualTo("true");
	}
}
