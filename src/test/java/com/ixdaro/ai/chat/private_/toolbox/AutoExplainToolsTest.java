package com.ixdaro.ai.chat.private_.toolbox;

import static org.assertj.core.api.Assertions.assertThat;

import com.ixdaro.example.host.LicensedHostTest;
import com.ixdaro.springboot.ai.starter.mcpserver.private_.McpUserClient;

import io.modelcontextprotocol.client.McpSyncClient;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.web.server.LocalServerPort;

import tools.jackson.databind.json.JsonMapper;

/** The AutoExplain tools through the MCP server, as the example user and the admin call them. */
@LicensedHostTest
class AutoExplainToolsTest {

	/** A run of Sales from 2023 to 2024 tagged by a context value, so that a search finds it. */
	private static final String RUN = """
			{"cubeName": "Sales", "measureToCompare": {"name": "Sales", "description": "", "folder": ""},
			 "membersToCompare": ["2023", "2024"],
			 "levelToCompare": {"dimensionName": "Time", "hierarchyName": "Time", "levelName": "Year", "description": ""},
			 "identifiedMembers": [], "mdxFilterQuery": "", "contributionTables": false,
			 "contextValues": {"queriesTimeLimit": "41"}}""";
	private static final JsonMapper JSON = JsonMapper.builder().build();
	private static final String FIND = "{\"searchTerm\": \"queriesTimeLimit=41\"}";

	@LocalServerPort
	private int port;

	@Test
	void eachUserFindsAndRemovesTheirOwnRunsOnly() {
		try (McpSyncClient user = McpUserClient.connect(port); McpSyncClient admin = McpUserClient.connect(port, McpUserClient.basic("admin:admin"))) {
			// A tool's text is its answer as JSON: here a string.
			final String userRun = JSON.readValue(McpUserClient.answer(user, "runAutoExplain", RUN), String.class);
			final String adminRun = JSON.readValue(McpUserClient.answer(admin, "runAutoExplain", RUN), String.class);

			assertThat(userRun).startsWith("resultKey=autoexplain-").contains("The parent variation is 175.000.");
			final String userKey = userRun.lines().findFirst().orElseThrow().substring("resultKey=".length());
			final String adminKey = adminRun.lines().findFirst().orElseThrow().substring("resultKey=".length());
			// The admin's run needs ROLE_ADMIN, which the user lacks.
			assertThat(McpUserClient.answer(user, "findAutoExplainResults", FIND))
					.contains("\"resultKey\":\"" + userKey + "\"").doesNotContain(adminKey);
			assertThat(McpUserClient.answer(user, "findAutoExplainResults", "{\"searchTerm\": \"no such run\"}"))
					.isEqualTo("[]");
			// The names of the described fields are not searched, only the key and the parameters' values.
			assertThat(McpUserClient.answer(user, "findAutoExplainResults", "{\"searchTerm\": \"measureName\"}"))
					.isEqualTo("[]");

			assertThat(McpUserClient.answer(user, "removeAutoExplainResult", "{\"resultKey\": \"" + adminKey + "\"}"))
					.contains("nothing was dropped");
			assertThat(McpUserClient.answer(user, "removeAutoExplainResult", "{\"resultKey\": \"" + userKey + "\"}"))
					.contains("Dropped the Auto-Explain analysis " + userKey);
			assertThat(McpUserClient.answer(user, "findAutoExplainResults", FIND)).doesNotContain(userKey);
			assertThat(McpUserClient.answer(admin, "findAutoExplainResults", FIND)).contains(adminKey);
		}
	}
}
