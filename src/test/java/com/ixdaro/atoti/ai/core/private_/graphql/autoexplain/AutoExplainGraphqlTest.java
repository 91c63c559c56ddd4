/*
 * Starts the example host with an AutoExplain configuration for Sales that includes a hierarchy
 * the cube lacks (Nowhere) and Product. It reads and changes that configuration over GraphQL and
 * checks that REST AutoExplain runs follow it. post sends JSON with basic authentication and
 * returns the status code and the body in one string, so assertions check both; graphql and
 * runAutoExplain build on it. The first two tests carry @Order because the second changes the
 * configuration the first reads in its starting state. The third has no @Order, so JUnit's default
 * order value runs it after them.
 */
package com.ixdaro.atoti.ai.core.private_.graphql.autoexplain;

import static org.assertj.core.api.Assertions.assertThat;

import com.ixdaro.example.host.AiLicenseExtension;
import com.ixdaro.example.host.ExampleHostApplication;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestClient;

/**
 * The AutoExplain configuration over GraphQL, and the REST runs that use it, on a host whose configuration includes
 * a hierarchy the cube does not have and Product@Product.
 */
@ExtendWith(AiLicenseExtension.class)
@SpringBootTest(classes = ExampleHostApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
		properties = {
				"atoti.ai.autoexplain.cube-configs[0].cube-name=Sales",
				"atoti.ai.autoexplain.cube-configs[0].auto-explain-configuration.included-hierarchies[0].dimension-name=Nowhere",
				"atoti.ai.autoexplain.cube-configs[0].auto-explain-configuration.included-hierarchies[0].hierarchy-name=Nowhere",
				"atoti.ai.autoexplain.cube-configs[0].auto-explain-configuration.included-hierarchies[1].dimension-name=Product",
				"atoti.ai.autoexplain.cube-configs[0].auto-explain-configuration.included-hierarchies[1].hierarchy-name=Product"})
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AutoExplainGraphqlTest {

	// READ asks for every field of the cube's AutoExplain configuration: the per-measure exclusion
	// for Sales and the per-measure inclusion for Quantity, plus every numeric limit.
	private static final String READ = """
			{ cube(name: "Sales") { autoExplain { areOppositeContributorsIncluded cube { name }
			  excludedHierarchies { hierarchyName } includedHierarchies { hierarchyName }
			  excludedHierarchiesPerMeasureItem(measureName: "Sales") { measure { name } hierarchies { hierarchyName } }
			  excludedHierarchiesPerMeasureItems { measure { name } }
			  includedHierarchiesPerMeasureItem(measureName: "Quantity") { measure { name } hierarchies { hierarchyName } }
			  includedHierarchiesPerMeasureItems { measure { name } }
			  maxDepth maxDistinctHierarchies maxEntropy maxMembersPerLevel minPercentageAbsoluteContribution
			  minPercentageRelativeContribution minVariationThreshold } } }""";

	@LocalServerPort
	private int port;

	// exchange reads the response itself instead of throwing on an error status, so a refused call
	// still returns a string such as "200 {...}" or "400 ...".
	private String post(final String path, final Object body) {
		return RestClient.create("http://127.0.0.1:" + port).post().uri(path)
				.headers(headers -> headers.setBasicAuth("admin", "admin"))
				.contentType(MediaType.APPLICATION_JSON).body(body)
				.exchange((request, response) -> response.getStatusCode().value() + " " + response.bodyTo(String.class));
	}

	private String graphql(final String query) {
		return post("/graphql", Map.of("query", query));
	}

	private String runAutoExplain() {
		// Compares the Sales measure between 2023 and 2024 on the Year level, with no identified
		// members and with summary and uiPage off.
		return post("/ixdaro/ai/autoexplain/rest/v1", Map.of("cubeName", "Sales", "measureToCompare", "Sales",
				"membersToCompare", List.of("2023", "2024"), "levelInformationToCompare", "Year@Time@Time",
				"identifiedMembersInformation", List.of(), "summary", false, "uiPage", false));
	}

	@Test
	@Order(1)
	void aConfiguredHierarchyTheCubeDoesNotHaveIsDroppedAndTheRunExploresTheOthers() {
		// Only Product is explored: Electronics appears, and Europe of Geography does not, since
		// Geography is not included.
		assertThat(runAutoExplain()).startsWith("200 ")
				.contains("the member Electronics of the hierarchy Product").doesNotContain("Europe");
		// Nowhere has been dropped, so Product alone is left in includedHierarchies.
		assertThat(graphql(READ)).contains("\"includedHierarchies\":[{\"hierarchyName\":\"Product\"}]");
	}

	@Test
	@Order(2)
	void theMutationsChangeTheConfigurationThatTheQueriesReadAndTheRunsUse() {
		// Excludes Product for the Sales measure; the answer echoes the stored item.
		assertThat(graphql("""
				mutation { createAutoExplainExcludedHierarchiesPerMeasureItem(input: {cubeName: "Sales", measureName: "Sales",
				  hierarchyIdentifiers: [{dimensionName: "Product", hierarchyName: "Product"}]}) {
				  autoExplainExcludedHierarchiesPerMeasureItem { measure { name } hierarchies { hierarchyName } } } }"""))
				.contains("{\"measure\":{\"name\":\"Sales\"},\"hierarchies\":[{\"hierarchyName\":\"Product\"}]}");
		// Includes Geography for Quantity; its answer is not checked here, and the READ below
		// shows the stored item.
		graphql("""
				mutation { createAutoExplainIncludedHierarchiesPerMeasureItem(input: {cubeName: "Sales", measureName: "Quantity",
				  hierarchyIdentifiers: [{dimensionName: "Geography", hierarchyName: "Geography"}]}) {
				  autoExplainIncludedHierarchiesPerMeasureItem { measure { name } } } }""");
		// Clears the include list with null, excludes Time and sets every numeric limit. READ then
		// shows includedHierarchies as null, and the run is free to explore Geography.
		graphql("""
				mutation { updateCube(input: {cubeName: "Sales", autoExplain: {includedHierarchyIdentifiers: null,
				  excludedHierarchyIdentifiers: [{dimensionName: "Time", hierarchyName: "Time"}], areOppositeContributorsIncluded: true,
				  maxDepth: 2, maxDistinctHierarchies: 3, maxEntropy: 0.5, maxMembersPerLevel: 7, minPercentageAbsoluteContribution: 2.0,
				  minPercentageRelativeContribution: 20.0, minVariationThreshold: 0.5}}) { cube { name } } }""");

		// Whole-body equality checks every field at once, including the status prefix "200 ".
		assertThat(graphql(READ)).isEqualTo("200 {\"data\":{\"cube\":{\"autoExplain\":{\"areOppositeContributorsIncluded\":true,"
				+ "\"cube\":{\"name\":\"Sales\"},\"excludedHierarchies\":[{\"hierarchyName\":\"Time\"}],\"includedHierarchies\":null,"
				+ "\"excludedHierarchiesPerMeasureItem\":{\"measure\":{\"name\":\"Sales\"},\"hierarchies\":[{\"hierarchyName\":\"Product\"}]},"
				+ "\"excludedHierarchiesPerMeasureItems\":[{\"measure\":{\"name\":\"Sales\"}}],"
				+ "\"includedHierarchiesPerMeasureItem\":{\"measure\":{\"name\":\"Quantity\"},\"hierarchies\":[{\"hierarchyName\":\"Geography\"}]},"
				+ "\"includedHierarchiesPerMeasureItems\":[{\"measure\":{\"name\":\"Quantity\"}}],\"maxDepth\":2,\"maxDistinctHierarchies\":3,"
				+ "\"maxEntropy\":0.5,\"maxMembersPerLevel\":7,\"minPercentageAbsoluteContribution\":2.0,"
				+ "\"minPercentageRelativeContribution\":20.0,\"minVariationThreshold\":0.5}}}}");
		// Product is excluded for Sales, and the depth stops at 2: Europe, then France.
		assertThat(runAutoExplain()).contains("the member France of the hierarchy Geography").doesNotContain("Electronics");

		// The same deletion is sent twice: the first answers DELETED with an empty list, the
		// second NOT_FOUND. A missing item is therefore reported through the status, not as an
		// error.
		final String deleteExcluded = """
				mutation { deleteAutoExplainExcludedHierarchiesPerMeasureItem(input: {cubeName: "Sales", measureName: "Sales"}) {
				  status autoExplain { excludedHierarchiesPerMeasureItems { measure { name } } } } }""";
		assertThat(graphql(deleteExcluded)).contains("\"status\":\"DELETED\",\"autoExplain\":{\"excludedHierarchiesPerMeasureItems\":[]}");
		assertThat(graphql(deleteExcluded)).contains("\"status\":\"NOT_FOUND\"");
		// Deletes the Quantity inclusion that the mutation above created.
		assertThat(graphql("""
				mutation { deleteAutoExplainIncludedHierarchiesPerMeasureItem(input: {cubeName: "Sales", measureName: "Quantity"}) {
				  status } }""")).contains("\"status\":\"DELETED\"");
	}

	@Test
	void aRefusedMutationAnswersTheServersMessageAsAClientError() {
		// A mutation inside a data model transaction is refused as BAD_REQUEST. An unknown cube
		// name gives NOT_FOUND with the server's message. Both are checked on the error entries of
		// the GraphQL answer.
		assertThat(graphql("""
				mutation { updateCube(input: {cubeName: "Sales", dataModelTransactionId: "t1", autoExplain: {maxDepth: 2}}) {
				  cube { name } } }"""))
				.contains("\"message\":\"This mutation is not supported in a data model transaction.\"")
				.contains("\"classification\":\"BAD_REQUEST\"");
		assertThat(graphql("""
				mutation { createAutoExplainExcludedHierarchiesPerMeasureItem(input: {cubeName: "Nope", measureName: "Sales",
				  hierarchyIdentifiers: []}) { autoExplainExcludedHierarchiesPerMeasureItem { measure { name } } } }"""))
				.contains("\"message\":\"No cube named Nope\"").contains("\"classification\":\"NOT_FOUND\"");
	}
}
