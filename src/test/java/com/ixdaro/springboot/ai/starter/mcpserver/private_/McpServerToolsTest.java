/*
 * Uses the shared host started through DefaultToolPolicyHostTest, connects as the example user
 * through McpUserClient, and checks the exact tool list the default policy serves. It also checks
 * that every tool has a description and an object input schema, and checks the input schema of
 * runMdxQuery. A second test posts to /sse with basic credentials and reads both status and body.
 */
package com.ixdaro.springboot.ai.starter.mcpserver.private_;

import static org.assertj.core.api.Assertions.assertThat;

import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.web.client.RestClient;

/** The MCP server at {@code /mcp} under the default tool policy, and the retired {@code /sse} endpoint. */
@DefaultToolPolicyHostTest
class McpServerToolsTest {

	@LocalServerPort
	private int port;

	@Test
	@SuppressWarnings("unchecked")
	void listsTheReadToolsWithTheirDescriptionsAndSchemas() {
		// The list is taken out inside the try, so the client is closed before any assertion runs.
		final List<McpSchema.Tool> tools;
		try (McpSyncClient client = McpUserClient.connect(port)) {
			tools = client.listTools().tools();
		}

		// The list is exact in content but not in order: any tool added or removed by the default
		// policy breaks it. No create, update or delete calculated-member tool appears in it.
		assertThat(tools).extracting(McpSchema.Tool::name).containsExactlyInAnyOrder(
				"getAvailableCubeNames", "getAvailableContextValues", "getAvailableMeasuresByFolder",
				"getAvailableMeasureFolders", "getAvailableDimensions", "getAvailableHierarchies", "getAvailableLevels",
				"getAvailableMembersFromLevelIdentifier", "getCubeContext", "getAdditionalAnalysisGuidance",
				"getLevelFromName", "getHierarchyFromName", "getMeasureFromName", "getMemberFromName", "retrieveKpis",
				"retrieveCalculatedMembers", "retrieveCalculatedMeasures", "retrieveNamedSets",
				"checkExistingMeasure", "checkExistingLevel", "checkExistingHierarchy", "checkExistingDimension",
				"checkExistingMemberInLevel", "checkExistingCube", "runMdxQuery", "runAutoExplain",
				"findAutoExplainResults");
		assertThat(tools).allSatisfy(tool -> {
			assertThat(tool.description()).isNotBlank();
			assertThat(tool.inputSchema()).containsEntry("type", "object");
		});
		final McpSchema.Tool runMdxQuery = tools.stream().filter(tool -> tool.name().equals("runMdxQuery")).findFirst().orElseThrow();
		assertThat((Map<String, Object>) runMdxQuery.inputSchema().get("properties")).containsOnlyKeys("mdx", "contextValues");
		assertThat(runMdxQuery.inputSchema()).containsEntry("required", List.of("mdx"));
	}

	@Test
	void postSseAnswersAnEmpty404() {
		// The exchange function turns the response into "status body" itself, so a 404 is returned
		// rather than thrown; an empty body reads as null, giving "404 null".
		final String answer = RestClient.create("http://127.0.0.1:" + port).post().uri("/sse")
				.headers(headers -> headers.setBasicAuth("user", "user"))
				.exchange((request, response) -> response.getStatusCode().value() + " " + response.bodyTo(String.class));

		assertThat(answer).isEqualTo("404 null");
	}
}
