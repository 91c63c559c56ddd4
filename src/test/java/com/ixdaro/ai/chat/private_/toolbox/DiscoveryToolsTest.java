/*
 * Calls each discovery tool through the MCP server with the default tool policy and checks that
 * the answer text contains every expected fragment. Before the first case, a KPI, a named set and
 * two calculated members are shared with ROLE_USER through the content service, once for the
 * class, so that the retrieve tools have something to list. The cases cover the cube's folders,
 * measures, dimensions, hierarchies, levels, members and context values. They also cover name
 * lookups that resolve misspelled names to the closest ones, and two error answers for a dimension
 * and a level the cube lacks.
 */
package com.ixdaro.ai.chat.private_.toolbox;

import static org.assertj.core.api.Assertions.assertThat;

import com.ixdaro.activepivot.core.impl.api.description.impl.CalculatedMemberDescription;
import com.ixdaro.activepivot.server.intf.api.entitlements.IActivePivotContentService;
import com.ixdaro.example.engine.ContentStore;
import com.ixdaro.springboot.ai.starter.mcpserver.private_.DefaultToolPolicyHostTest;
import com.ixdaro.springboot.ai.starter.mcpserver.private_.McpUserClient;

import io.modelcontextprotocol.client.McpSyncClient;

import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

/** The discovery tools, called through the MCP server, describe the example cube. */
@DefaultToolPolicyHostTest
class DiscoveryToolsTest {

	/**
	 * An unclosed JSON prefix; each case appends its own fields and the closing brace.
	 */
	private static final String CUBE = "{\"cubeName\":\"Sales\"";
	private static final String COUNTRY =
			"{\"dimensionName\":\"Geography\",\"hierarchyName\":\"Geography\",\"levelName\":\"Country\",\"description\":\"\"}";

	@LocalServerPort
	private int port;

	@Autowired
	private IActivePivotContentService contentService;

	/**
	 * Static, since each case runs on a new instance, so that the elements are only put once.
	 */
	private static boolean shared;

	@BeforeEach
	void shareAKpiANamedSetAndTwoCalculatedMembersWithTheUsers() {
		if (shared) {
			return;
		}
		shared = true;
		// The same one-role list is passed as both role arguments of each putMdxElement call.
		final List<String> users = List.of("ROLE_USER");
		contentService.putMdxElement("Sales", new ContentStore.NamedElement("kpi", "Margin", "[Measures].[Sales]"), users, users);
		contentService.putMdxElement("Sales", new ContentStore.NamedElement("set", "Big countries", "{}"), users, users);
		// The only calculated member under Measures, so it alone is answered by
		// retrieveCalculatedMeasures.
		contentService.putMdxElement("Sales", new CalculatedMemberDescription("[Measures].[Double]", "[Measures].[Sales] * 2"), users, users);
		// A calculated member on Time, which retrieveCalculatedMembers lists but
		// retrieveCalculatedMeasures does not.
		contentService.putMdxElement("Sales", new CalculatedMemberDescription("[Time].[Time].[Latest]", "[Time].[Time].[2024]"), users, users);
	}

	static Stream<Arguments> answers() {
		// Each case gives a tool name, its JSON arguments and the fragments that must all appear.
		// Lookups with misspelled names (Contry, Geografy, Sails, Frence) must resolve to Country,
		// Geography, Sales and France. The last two cases expect error texts for the unknown
		// dimension Place and the unknown level Town.
		return Stream.of(
				Arguments.of("getAvailableCubeNames", "{}", List.of("[\"Sales\"]")),
				Arguments.of("getAvailableMeasureFolders", CUBE + "}", List.of(
						"{\"description\":\"Measures without folder\",\"name\":\"rootFolder\"}",
						"{\"description\":\"Money and units\",\"name\":\"Amounts\"}")),
				Arguments.of("getAvailableMeasuresByFolder", CUBE + ",\"folder\":{\"name\":\"Amounts\",\"description\":\"\"}}",
						List.of("[{\"description\":\"Turnover in euros\",\"folder\":\"Amounts\",\"name\":\"Sales\"},"
								+ "{\"folder\":\"Amounts\",\"name\":\"Quantity\"}]")),
				Arguments.of("getAvailableDimensions", CUBE + "}", List.of(
						"[{\"name\":\"Time\"},{\"description\":\"Where it was sold\",\"name\":\"Geography\"},{\"name\":\"Product\"}]")),
				Arguments.of("getAvailableHierarchies", CUBE + ",\"dimension\":{\"name\":\"Geography\",\"description\":\"\"}}",
						List.of("[{\"dimensionName\":\"Geography\",\"hierarchyName\":\"Geography\"}]")),
				Arguments.of("getAvailableLevels", CUBE + ",\"dimension\":{\"name\":\"Geography\",\"description\":\"\"}}",
						List.of("[{\"dimensionName\":\"Geography\",\"hierarchyName\":\"Geography\",\"levelName\":\"Continent\"},"
								+ "{\"description\":\"The country\",\"dimensionName\":\"Geography\",\"hierarchyName\":\"Geography\",\"levelName\":\"Country\"}]")),
				Arguments.of("getAvailableMembersFromLevelIdentifier", CUBE + ",\"level\":" + COUNTRY + "}", List.of(
						"\"namePath\":[\"AllMember\",\"Europe\",\"France\"]", "\"namePath\":[\"AllMember\",\"Europe\",\"Germany\"]",
						"\"namePath\":[\"AllMember\",\"America\",\"USA\"]", "\"namePath\":[\"AllMember\",\"America\",\"Canada\"]")),
				Arguments.of("getAvailableContextValues", CUBE + "}", List.of("[{\"name\":\"queriesTimeLimit\",\"type\":\"INTEGER\"}]")),
				Arguments.of("getCubeContext", CUBE + "}", List.of("\"Sales of the example shop\"")),
				Arguments.of("getAdditionalAnalysisGuidance", "{}", List.of("Guidance for deeper analysis with runMdxQuery")),
				Arguments.of("getLevelFromName", CUBE + ",\"levelName\":\"Contry\"}", List.of("\"levelName\":\"Country\"")),
				Arguments.of("getHierarchyFromName", CUBE + ",\"hierarchyName\":\"Geografy\"}",
						List.of("{\"dimensionName\":\"Geography\",\"hierarchyName\":\"Geography\"}")),
				Arguments.of("getMeasureFromName", CUBE + ",\"measureName\":\"Sails\"}", List.of("\"name\":\"Sales\"")),
				Arguments.of("getMemberFromName", CUBE + ",\"level\":" + COUNTRY + ",\"memberName\":\"Frence\"}",
						List.of("\"namePath\":[\"AllMember\",\"Europe\",\"France\"]")),
				Arguments.of("retrieveKpis", CUBE + "}", List.of("[\"Margin\"]")),
				Arguments.of("retrieveNamedSets", CUBE + "}", List.of("[\"[Big countries]\"]")),
				Arguments.of("retrieveCalculatedMembers", CUBE + "}", List.of("\"[Measures].[Double]\"", "\"[Time].[Time].[Latest]\"")),
				Arguments.of("retrieveCalculatedMeasures", CUBE + "}", List.of("[\"[Measures].[Double]\"]")),
				Arguments.of("getAvailableHierarchies", CUBE + ",\"dimension\":{\"name\":\"Place\",\"description\":\"\"}}",
						List.of("error: The dimension Place does not exist in the cube Sales")),
				Arguments.of("getAvailableMembersFromLevelIdentifier", CUBE + ",\"level\":" + COUNTRY.replace("Country", "Town") + "}",
						List.of("error: The level Town@Geography@Geography does not exist in the cube Sales")));
	}

	/**
	 * The display name shows the tool and its arguments, because getAvailableHierarchies and
	 * getAvailableMembersFromLevelIdentifier each appear twice.
	 */
	@ParameterizedTest(name = "{0} {1}")
	@MethodSource("answers")
	void answersFromTheExampleCube(final String tool, final String arguments, final List<String> expected) {
		try (McpSyncClient client = McpUserClient.connect(port)) {
			// contains with a list checks that every fragment appears in the answer, in any order.
			assertThat(McpUserClient.answer(client, tool, arguments)).contains(expected);
		}
	}
}
