/*
 * Starts the example host with experimental tools on, write capability allowed and the four
 * calculated-member tools requested as extra tools. It then calls those tools through the MCP
 * server as the example user. One test checks that they are listed. The other creates a measure,
 * lists it, updates it, reads it back, queries it with MDX, deletes it, and finally updates it
 * again, which answers an error. Each answer is the tool's result as JSON text, so message answers
 * come back as quoted strings.
 */
package com.ixdaro.ai.chat.private_.toolbox;

import static org.assertj.core.api.Assertions.assertThat;

import com.ixdaro.example.host.AiLicenseExtension;
import com.ixdaro.example.host.ExampleHostApplication;
import com.ixdaro.springboot.ai.starter.mcpserver.private_.McpUserClient;

import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.spec.McpSchema;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

/** The experimental calculated-member tools, requested and allowed to write, called through the MCP server. */
@ExtendWith(AiLicenseExtension.class)
@SpringBootTest(classes = ExampleHostApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
		properties = {
				"atoti.ai.tools.experimental=true",
				"atoti.ai.tools.capabilities.write=allow",
				"atoti.ai.tools.extra-tools=createCalculatedMember,retrieveOneCalculatedMember,updateCalculatedMember,"
						+ "deleteCalculatedMember"})
class CalculatedMemberToolsTest {

	// An unclosed JSON object prefix; each call appends its own fields and the closing brace.
	private static final String DOUBLE = "{\"cubeName\":\"Sales\",\"uniqueName\":\"[Measures].[Double]\"";

	@LocalServerPort
	private int port;

	@Test
	void areListedWhenExperimentalAndRequested() {
		try (McpSyncClient client = McpUserClient.connect(port)) {
			assertThat(client.listTools().tools()).extracting(McpSchema.Tool::name).contains(
					"createCalculatedMember", "retrieveOneCalculatedMember", "updateCalculatedMember", "deleteCalculatedMember");
		}
	}

	@Test
	void createRetrieveUpdateAndDeleteACalculatedMember() {
		try (McpSyncClient client = McpUserClient.connect(port)) {
			assertThat(McpUserClient.answer(client, "createCalculatedMember", DOUBLE
					+ ",\"mdxExpression\":\"[Measures].[Sales] * 2\",\"caption\":\"Double sales\",\"folder\":\"Amounts\"}"))
					.isEqualTo("\"Created calculated member [Measures].[Double] on cube Sales.\"");
			// retrieveCalculatedMembers is not among the extra tools but answers the unique names
			// of the persisted members.
			assertThat(McpUserClient.answer(client, "retrieveCalculatedMembers", "{\"cubeName\":\"Sales\"}"))
					.isEqualTo("[\"[Measures].[Double]\"]");

			// The update sends only a new expression.
			assertThat(McpUserClient.answer(client, "updateCalculatedMember", DOUBLE + ",\"mdxExpression\":\"[Measures].[Sales] * 3\"}"))
					.isEqualTo("\"Updated calculated member [Measures].[Double] on cube Sales.\"");
			// The caption and folder given at creation survive the update, and only the expression
			// changed, to the factor 3.
			assertThat(McpUserClient.answer(client, "retrieveOneCalculatedMember", DOUBLE + "}")).isEqualTo(
					"{\"uniqueName\":\"[Measures].[Double]\",\"expression\":\"[Measures].[Sales] * 3\","
							+ "\"caption\":\"Double sales\",\"folder\":\"Amounts\"}");
			// 3 times the 2,155 of all sales.
			assertThat(McpUserClient.answer(client, "runMdxQuery", "{\"mdx\":\"SELECT {[Measures].[Double]} ON COLUMNS FROM [Sales]\"}"))
					.contains("\"value\":6465.0");

			assertThat(McpUserClient.answer(client, "deleteCalculatedMember", DOUBLE + "}"))
					.isEqualTo("\"Deleted calculated member [Measures].[Double] from cube Sales.\"");
			// After the delete the list is empty.
			assertThat(McpUserClient.answer(client, "retrieveCalculatedMembers", "{\"cubeName\":\"Sales\"}")).isEqualTo("[]");
			// An update of a member that no longer exists answers an error text starting with
			// "error: " instead of failing the call.
			assertThat(McpUserClient.answer(client, "updateCalculatedMember", DOUBLE + ",\"caption\":\"x\"}"))
					.startsWith("error: No persisted calculated member [Measures].[Double] on cube Sales.");
		}
	}
}
