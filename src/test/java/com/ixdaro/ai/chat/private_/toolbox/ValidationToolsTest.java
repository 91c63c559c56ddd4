/*
 * Asks each of the six checkExisting tools of the MCP server about the Sales cube, once with a
 * name the cube has and once with a misspelled or absent one, and expects "true" then "false". The
 * last test sends a member name path too short for its level and expects an error that counts the
 * names the level needs. arguments turns the tool name and the CSV cell, which is already JSON,
 * into the tool's request body.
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

/** The validation tools, called through the MCP server, tell the names of the example cube from the others. */
@DefaultToolPolicyHostTest
class ValidationToolsTest {

	@LocalServerPort
	private int port;

	/**
	 * The cells keep their double quotes because CsvSource quotes with single quotes by default,
	 * so each element reaches arguments as ready JSON; the test name shows the tool and the
	 * existing element.
	 */
	@ParameterizedTest(name = "{0} {1}")
	@CsvSource(delimiter = '|', textBlock = """
			checkExistingCube          | "Sales"                                                                 | "Salez"
			checkExistingMeasure       | {"name":"Sales","folder":"","description":""}                           | {"name":"Sails","folder":"","description":""}
			checkExistingDimension     | {"name":"Time","description":""}                                        | {"name":"Tim","description":""}
			checkExistingHierarchy     | {"dimensionName":"Time","hierarchyName":"Time","description":""}        | {"dimensionName":"Time","hierarchyName":"Tim","description":""}
			checkExistingLevel         | {"dimensionName":"Time","hierarchyName":"Time","levelName":"Year","description":""} | {"dimensionName":"Time","hierarchyName":"Time","levelName":"Yea","description":""}
			checkExistingMemberInLevel | {"dimensionName":"Time","hierarchyName":"Time","levelName":"Year","namePath":["AllMember","2024"]} | {"dimensionName":"Time","hierarchyName":"Time","levelName":"Year","namePath":["AllMember","2025"]}
			""")
	void answersYesForANameOfTheCubeAndNoForAnother(final String tool, final String existing, final String missing) {
		// One client serves both calls, so the "true" and "false" answers come from the same
		// connection.
		try (McpSyncClient client = McpUserClient.connect(port)) {
			assertThat(McpUserClient.answer(client, tool, arguments(tool, existing))).isEqualTo("true");
			assertThat(McpUserClient.answer(client, tool, arguments(tool, missing))).isEqualTo("false");
		}
	}

	/** The tool's arguments: the cube name alone, or the Sales cube and the element to check. */
	private static String arguments(final String tool, final String element) {
		// The switch picks the JSON key each tool expects for its element and adds the Sales cube
		// to every tool but checkExistingCube. For example, checkExistingLevel with the Year
		// element gives {"cubeName":"Sales","level":{...}}. Any tool name not listed falls into
		// the default and gets the member key.
		return switch (tool) {
			case "checkExistingCube" -> "{\"cubeName\":" + element + "}";
			case "checkExistingMeasure" -> "{\"cubeName\":\"Sales\",\"measureToCheck\":" + element + "}";
			case "checkExistingDimension" -> "{\"cubeName\":\"Sales\",\"dimensionToCheck\":" + element + "}";
			case "checkExistingHierarchy" -> "{\"cubeName\":\"Sales\",\"hierarchyToCheck\":" + element + "}";
			case "checkExistingLevel" -> "{\"cubeName\":\"Sales\",\"level\":" + element + "}";
			default -> "{\"cubeName\":\"Sales\",\"member\":" + element + "}";
		};
	}

	@Test
	void saysWhatIsWrongWithANamePathThatDoesNotReachTheLevel() {
		try (McpSyncClient client = McpUserClient.connect(port)) {
			// The path ["2024"] leaves out "AllMember", which the existing case above puts before
			// the year, so the Year level, which needs 2 names, gets only 1.
			assertThat(McpUserClient.answer(client, "checkExistingMemberInLevel", """
					{"cubeName":"Sales","member":{"dimensionName":"Time","hierarchyName":"Time","levelName":"Year","namePath":["2024"]}}"""))
					.startsWith("error: The name path [2024] of the member of level Year@Time@Time must name one member per level")
					.contains("that is 2 members, not 1");
		}
	}
}
