package com.ixdaro.ai.chat.private_.toolbox;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import com.ixdaro.activepivot.server.json.api.cellset.JsonCellSetData;
import com.ixdaro.example.engine.ExampleEngine;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The runMdxQuery tool on the example cube answers the sums of the CSV. */
class MdxQueryToolsTest {

	@Test
	void runMdxQueryAnswersTheSumsOfTheCsv() throws Exception {
		final ExampleEngine engine;
		try (Reader csv = new InputStreamReader(
				getClass().getResourceAsStream("/example/sales.csv"), StandardCharsets.UTF_8)) {
			engine = ExampleEngine.load("Sales", csv);
		}

		final JsonCellSetData result = new MdxQueryTools(engine.getQueryService()).runMdxQuery(
				"SELECT {[Measures].[Sales], [Measures].[contributors.COUNT]} ON COLUMNS,"
						+ " [Time].[Time].[Year].Members ON ROWS"
						+ " FROM [Sales] WHERE ([Geography].[Geography].[Country].[France])",
				null);

		assertThat(result.getAxes().get(1).positions())
				.extracting(position -> position.getFirst().namePath())
				.containsExactly(List.of("AllMember", "2023"), List.of("AllMember", "2024"));
		// France in sales.csv: 2023 = 100 + 80 + 50 + 40 = 270 over 4 rows; 2024 = 200 + 140 + 50 + 45 =
		// 435 over 4 rows. Cells run over the columns first.
		assertThat(result.getCells())
				.extracting(JsonCellSetData.Cell::ordinal, JsonCellSetData.Cell::value)
				.containsExactly(tuple(0, 270.0), tuple(1, 4L), tuple(2, 435.0), tuple(3, 4L));
	}
}
