/*
 * Calls the runMdxQuery tool through an MCP client connected to the server on its random port,
 * with one query that asks for two measures per year in France. The first test checks the row
 * positions and the four cells of the answer. The parameterized test sends context values the tool
 * must refuse and compares the whole error text. Each test opens its own client in
 * try-with-resources, so the client is closed even when an assertion fails.
 */
package com.ixdaro.ai.chat.private_.toolbox;

import static org.assertj.core.api.Assertions.assertThat;

import com.ixdaro.springboot.ai.starter.mcpserver.private_.DefaultToolPolicyHostTest;
import com.ixdaro.springboot.ai.starter.mcpserver.private_.McpUserClient;

import io.modelcontextprotocol.client.McpSyncClient;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.boot.test.web.server.LocalServerPort;

/** The runMdxQuery tool, called through the MCP server, answers the cell set of the example cube. */
@DefaultToolPolicyHostTest
class MdxQueryToolsTest {

	/**
	 * Two measures on columns times the two years on rows gives the four cells, ordinals 0 to 3,
	 * that the first test expects.
	 */
	private static final String MDX = "SELECT {[Measures].[Sales], [Measures].[contributors.COUNT]} ON COLUMNS,"
			+ " [Time].[Time].[Year].Members ON ROWS FROM [Sales] WHERE ([Geography].[Geography].[Country].[France])";

	@LocalServerPort
	private int port;

	@Test
	void answersTheSumsOfTheCsv() {
		try (McpSyncClient client = McpUserClient.connect(port)) {
			// France in sales.csv: 2023 = 100 + 80 + 50 + 40 = 270 over 4 rows; 2024 = 200 + 140 + 50 + 45 = 435 over
			// 4 rows. Cells run over the columns first.
			assertThat(McpUserClient.answer(client, "runMdxQuery",
					"{\"mdx\":\"" + MDX + "\",\"contextValues\":{\"queriesTimeLimit\":\"120\"}}"))
					.contains("\"positions\":[[{\"namePath\":[\"AllMember\",\"2023\"]", "[{\"namePath\":[\"AllMember\",\"2024\"]")
					.contains("\"cells\":[{\"ordinal\":0,\"value\":270.0,\"formattedValue\":\"270\"},"
							+ "{\"ordinal\":1,\"value\":4,\"formattedValue\":\"4\"},"
							+ "{\"ordinal\":2,\"value\":435.0,\"formattedValue\":\"435\"},"
							+ "{\"ordinal\":3,\"value\":4,\"formattedValue\":\"4\"}]");
		}
	}

	/**
	 * Each row holds the contextValues JSON, then the expected message, split on '|'. The last row
	 * sends 3000000000, which is above the largest int, 2147483647, and gets the same refusal as
	 * the text "x".
	 */
	@ParameterizedTest(name = "{0}")
	@CsvSource(delimiter = '|', textBlock = """
			{"noSuchValue":"1"}       | Unknown context value noSuchValue. Use getAvailableContextValues to get the ones this cube accepts.
			{"cubeFilter":"x"}        | The context value cubeFilter cannot be set on a query.
			{"queriesTimeLimit":"x"}  | The context value queriesTimeLimit expects a whole number, got x.
			{"queriesTimeLimit":"3000000000"} | The context value queriesTimeLimit expects a whole number, got 3000000000.
			""")
	void refusesAContextValueThatCannotBeSet(final String contextValues, final String message) {
		try (McpSyncClient client = McpUserClient.connect(port)) {
			// The tool's failure comes back as the text "error: " followed by the message, and
			// isEqualTo needs the whole answer to match.
			assertThat(McpUserClient.answer(client, "runMdxQuery",
					"{\"mdx\":\"" + MDX + "\",\"contextValues\":" + contextValues + "}"))
					.isEqualTo("error: " + message);
		}
	}
}
