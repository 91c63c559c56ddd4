/*
 * Calls the host's spreadsheet context-values REST endpoint with basic authentication, using the
 * user name as password, in API versions v9 and v10. GET lists the description of each context
 * value for Sales, keyed here by contextValueKey. POST, always as admin, applies values to the
 * caller's own context and answers true or false. The test checks the descriptions, that admin's
 * change shows for admin but not for user, and the refusals. Finally it posts an empty map for
 * Sales whatever the outcome.
 */
package com.ixdaro.tech.excel.addin.service.internal.service;

import static org.assertj.core.api.Assertions.assertThat;

import com.ixdaro.example.host.LicensedHostTest;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestClient;

@LicensedHostTest
class SpreadsheetRestServiceTest {

	/**
	 * The API version and the pivot are both URI template variables, filled in the order they are
	 * passed.
	 */
	private static final String PATH = "/ixdaro/pivot/rest/{version}/cube/spreadsheet/contextvalues?pivot={pivot}";

	@LocalServerPort
	private int port;

	private RestClient client(final String user) {
		return RestClient.builder().baseUrl("http://127.0.0.1:" + port)
				.defaultHeaders(h -> h.setBasicAuth(user, user)).build();
	}

	private Map<String, Map<String, Object>> get(final String user, final String version) {
		final List<Map<String, Object>> descriptions = client(user).get().uri(PATH, version, "Sales").retrieve()
				.body(new ParameterizedTypeReference<List<Map<String, Object>>>() {});
		// toMap throws on a repeated contextValueKey, so a duplicate description fails the test.
		return descriptions.stream().collect(Collectors.toMap(d -> (String) d.get("contextValueKey"), Function.identity()));
	}

	private Boolean post(final String pivot, final Map<String, String> values) {
		final RestClient.RequestBodySpec request = client("admin").post().uri(PATH, "v10", pivot);
		// With null, neither a body nor a content type is sent; the test expects false for that
		// case.
		if (values != null) {
			request.contentType(MediaType.APPLICATION_JSON).body(values);
		}
		return request.retrieve().body(Boolean.class);
	}

	@Test
	void describesTheContextValuesAndAppliesThemToTheCallersContext() {
		for (final String version : List.of("v10", "v9")) {
			final Map<String, Map<String, Object>> descriptions = get("admin", version);
			// All three keys must be present in both API versions.
			assertThat(descriptions).containsOnlyKeys("comparingParameter", "finalMember", "queriesTimeLimit");
			assertThat(descriptions.get("finalMember")).containsEntry("contextValueName", "Final member")
					.containsEntry("discrete", true)
					.containsEntry("availableValuesIfDiscrete", List.of("France", "Germany", "USA", "Canada"));
			// The bounds compare as 1.0 and 3600.0, so they must arrive as decimal JSON numbers;
			// currentValue is a string.
			assertThat(descriptions.get("queriesTimeLimit")).containsEntry("range", true)
					.containsEntry("minValue", 1.0).containsEntry("maxValue", 3600.0).containsEntry("currentValue", "60")
					.containsEntry("description", "The longest time a query may run, in seconds")
					.containsEntry("category", "Queries");
		}
		try {
			assertThat(post("Sales", Map.of("queriesTimeLimit", "30", "finalMember", "France"))).isTrue();
			assertThat(get("admin", "v10")).satisfies(d -> {
				assertThat(d.get("queriesTimeLimit")).containsEntry("currentValue", "30");
				assertThat(d.get("finalMember")).containsEntry("currentValue", "France");
			});
			// user still sees the default 60, since admin's POST changed only admin's context.
			assertThat(get("user", "v10").get("queriesTimeLimit")).containsEntry("currentValue", "60");
			// An unknown pivot gives false rather than an error status.
			assertThat(post("Nope", Map.of("queriesTimeLimit", "30"))).isFalse();
			assertThat(post("Sales", null)).isFalse();
		} finally {
			// Runs even after a failed assertion, posting an empty map for Sales as admin.
			post("Sales", Map.of());
		}
	}
}
