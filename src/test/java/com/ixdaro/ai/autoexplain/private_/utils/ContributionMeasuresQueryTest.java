package com.ixdaro.ai.autoexplain.private_.utils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

import com.ixdaro.activepivot.core.impl.api.contextvalues.subcube.CubeFilter;
import com.ixdaro.activepivot.core.impl.api.query.GetAggregatesQuery;
import com.ixdaro.activepivot.core.impl.internal.context.impl.ContextValueAdapter;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellSet;
import com.ixdaro.ai.autoexplain.private_.measures.MeasureDescriptionUtils;
import com.ixdaro.ai.autoexplain.private_.output.intermediate.Member;
import com.ixdaro.ai.postprocessors.private_.contextservice.comparingparameter.ComparingParameterContextValue;
import com.ixdaro.example.engine.ExampleEngine;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The contribution query AutoExplain runs for a final member (as in {@code OutputUtils.displayResults}),
 * on the example cube: the four post-processors, created from the registry, computing the variation of
 * Sales between 2023 and 2024 (the comparingParameter context value) at France.
 */
class ContributionMeasuresQueryTest {

	private static final LevelIdentifier YEAR = new LevelIdentifier("Time", "Time", "Year");
	private static final LevelIdentifier CONTINENT = new LevelIdentifier("Geography", "Geography", "Continent");
	private static final LevelIdentifier COUNTRY = new LevelIdentifier("Geography", "Geography", "Country");

	@Test
	void thePostProcessorsExplainTheSalesVariationAtFrance() throws Exception {
		final ExampleEngine engine;
		try (Reader csv = new InputStreamReader(
				getClass().getResourceAsStream("/example/sales.csv"), StandardCharsets.UTF_8)) {
			engine = ExampleEngine.load("Sales", csv);
		}
		final IActivePivotVersion pivot = engine.getManager().getActivePivot("Sales").getHead();
		// The analysis compares the two years; the query pins the first one and drills down to France.
		final Member initialLocation = new Member(YEAR, List.of("2023", "2024"));
		final Member queried = new Member(YEAR, "2023", CONTINENT, "Europe", COUNTRY, "France");
		final String sibling = MeasureNameUtils.getSiblingMeasureName("Sales", null);
		final String parent = MeasureNameUtils.getParentMeasureName("Sales", null);
		final String relative = MeasureNameUtils.getRelativeContributionMeasureName("Sales", null);
		final String absolute = MeasureNameUtils.getAbsoluteContributionMeasureName("Sales", null);
		final GetAggregatesQuery query = GetAggregatesQuery.builder()
				.locations(List.of(pivot.getLocationConverter().convert(queried.value(), true)))
				.additionalMeasures(List.of(
						MeasureDescriptionUtils.getSiblingDescription("Sales", null, "Sales"),
						MeasureDescriptionUtils.getParentDescription("Sales", null, "Sales"),
						MeasureDescriptionUtils.getRelativeContributionDescription("Sales", null, "Sales"),
						MeasureDescriptionUtils.getAbsoluteContributionDescription("Sales", null)))
				.measureSelections(List.of(sibling, parent, relative, absolute))
				.build();

		// The compared members as a client sends them: the comparingParameter context value, decoded by its translator.
		final Map<Class<? extends IContextValue>, IContextValue> contextValues =
				new HashMap<>(QueryRunnerUtils.createContextValuesMap(queried, initialLocation, new CubeFilter()));
		contextValues.put(ComparingParameterContextValue.class, ContextValueAdapter.createFromRegistry()
				.decode(Map.of("comparingParameter", "{\"Year@Time@Time\": [\"2023\", \"2024\"]}")).getFirst());

		final ICellSet result = QueryRunnerUtils.runQuery(pivot, query, List.of(), contextValues);

		// Sales by year (sales.csv): France 270 -> 435, Germany 250 -> 255, so Europe 520 -> 690;
		// USA 310 -> 315, Canada 160 -> 160, so America 470 -> 475; the total 990 -> 1165.
		assertThat(result.getLocationCount()).isEqualTo(1);
		assertThat(result.getCoordinate(0, 1, 2)).isEqualTo("France");
		// Sibling of France in Europe in 2023: 520 - 270 = 250 (Germany); its parent: Europe, 520.
		assertThat(((Number) result.getCellValue(0, sibling)).doubleValue()).isEqualTo(250.0);
		assertThat(((Number) result.getCellValue(0, parent)).doubleValue()).isEqualTo(520.0);
		// Relative contribution of France within Europe: 1 - (sibling 2024 - sibling 2023) / (parent
		// 2024 - parent 2023) = 1 - (255 - 250) / (690 - 520) = 165 / 170.
		assertThat((Double) result.getCellValue(0, relative)).isCloseTo(165.0 / 170, within(1e-12));
		// Absolute contribution: France's relative contribution times Europe's, 1 - (475 - 470) / (1165 -
		// 990) = 170 / 175, times 1 at the total: 165/170 * 170/175 = 165/175, France's share of the +175.
		assertThat((Double) result.getCellValue(0, absolute)).isCloseTo(165.0 / 175, within(1e-12));
	}
}
