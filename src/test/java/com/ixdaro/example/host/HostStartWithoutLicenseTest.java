/*
 * Starts the example host with the property that marks a start without a licence and with the MCP
 * server asked on, capturing console output. It checks that the AI REST endpoint and /mcp answer
 * 404 and that no McpSyncServer bean exists. The start must print the licence message, and the
 * environment must have the MCP keys forced off. AiLicenseExtension is not registered here.
 */
package com.ixdaro.example.host;

import static org.assertj.core.api.Assertions.assertThat;

import io.modelcontextprotocol.server.McpSyncServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.web.client.RestClient;

/** Started as its users start it, with no licence, the program runs with the AI features off and says why. */
@ExtendWith(OutputCaptureExtension.class)
@SpringBootTest(classes = ExampleHostApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
		properties = {"example.host.started-without-license=true", "spring.ai.mcp.server.enabled=true"})
class HostStartWithoutLicenseTest {

	@Autowired
	private ApplicationContext context;

	@Autowired
	private Environment environment;

	@LocalServerPort
	private int port;

	@Test
	void servesNoAiEndpointAndNoMcpServer(final CapturedOutput output) {
		// Credentials go with each call, so a 404 comes from the missing handler rather than from
		// a refused login.
		final RestClient client = RestClient.builder().baseUrl("http://127.0.0.1:" + port)
				.defaultHeaders(headers -> headers.setBasicAuth("user", "user")).build();

		assertThat(status(client, "/ixdaro/ai/chat/rest/v1/disclaimer")).isEqualTo(404);
		assertThat(status(client, "/mcp")).isEqualTo(404);
		assertThat(context.getBeanNamesForType(McpSyncServer.class)).isEmpty();
		// The message comes from the start, which OutputCaptureExtension records for the test.
		assertThat(output).contains("Atoti AI is on the classpath but your license does not enable it.");
	}

	@Test
	void forcesTheMcpServerOffAndKeepsOnlyTheUnlicensedDefaults() {
		// The start asked for true, and the environment now answers false.
		assertThat(environment.getProperty("spring.ai.mcp.server.enabled")).isEqualTo("false");
		assertThat(environment.getProperty("spring.ai.mcp.client.initialized")).isEqualTo("false");
		// Keys with no value are read as null.
		assertThat(environment.getProperty("spring.ai.mcp.client.toolcallback.enabled")).isNull();
		// The lucene tool index type stays set even without a licence.
		assertThat(environment.getProperty("spring.ai.chat.client.tool-search-advisor.tool-index-type")).isEqualTo("lucene");
		assertThat(environment.getProperty("spring.ai.chat.client.tool-search-advisor.enabled")).isNull();
		// No AI provider plug-in is on the classpath: the MCP OAuth2 endpoint gets no default.
		assertThat(environment.getProperty("atoti.server.endpoint.mcp.oauth2.enabled")).isNull();
	}

	private static int status(final RestClient client, final String path) {
		// exchange hands back the status without throwing on 404.
		return client.get().uri(path).exchange((request, response) -> response.getStatusCode()).value();
	}
}
