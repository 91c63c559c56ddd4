package com.ixdaro.ai.chat.private_.toolbox;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.ai.autoexplain.private_.service.AutoExplainProcessResult;
import com.ixdaro.ai.autoexplain.private_.service.impl.AutoExplainOrchestratorService;
import com.ixdaro.ai.chat.private_.components.Level;
import com.ixdaro.ai.chat.private_.components.Measure;
import com.ixdaro.ai.chat.private_.components.Member;
import com.ixdaro.ai.chat.private_.service.toolcallback.ToolCapability;
import com.ixdaro.ai.chat.private_.toolbox.utils.AutoExplainUtils;
import com.ixdaro.ai.chat.private_.toolbox.utils.ContextValueUtils;
import com.ixdaro.ai.chat.private_.toolbox.utils.ValidationUtils;
import com.ixdaro.tech.core.api.query.QueryException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.ai.tool.annotation.Tool;
import org.springframework.ai.tool.annotation.ToolParam;
import org.springframework.stereotype.Service;

/**
 * Tool that runs an Auto-Explain comparison on an Atoti cube.
 */
@Service
@RequiredArgsConstructor
public class RunAutoExplainTool {

	private final AutoExplainOrchestratorService autoExplainOrchestratorService;
	private final IActivePivotManager activePivotManager;

	/**
	 * Runs Auto-Explain on a cube.
	 *
	 * @param cubeName            the name of the cube to explain.
	 * @param measureToCompare    the measure whose variation drives the analysis.
	 * @param membersToCompare    the members to compare at the target level.
	 * @param levelToCompare      the level to compare.
	 * @param identifiedMembers   the location to start the analysis from.
	 * @param mdxFilterQuery      MDX filters applied before the analysis.
	 * @param contributionTables  whether to include contribution tables.
	 * @param contextValues       the context values to apply to the {@code AutoExplain} queries only.
	 * @return the textual summary, prefixed with a line carrying the key under which the result is stored so that
	 *        {@code getAutoExplainPagePayload} can later produce a page without rerunning the analysis.
	 * @throws QueryException when the MDX query fails.
	 */
	@ToolCapability("read")
	@Tool(
		name = "runAutoExplain",
		description = """
            Run Auto-Explain on the given cube and measure to identify the members that contribute the most to the variation between the two compared members. \
            Call this whenever the user asks to explain, break down, or understand the difference, variation, change, gap, delta, or evolution between two members of a level for a measure. \
            Example phrasings that must trigger this tool: "explain the difference between EUR and USD", "why did sales change from Q1 to Q2", "what is driving the gap between last year and this year", "break down the variation between France and Germany". \
            Returns a concise textual summary (and the contribution tables when requested), preceded by a line giving the key its full result was stored under, as resultKey=<key>. Report the summary to the user, not that key, and pass the key to getAutoExplainPagePayload afterwards if the user also wants the interactive explanatory page: that serves the very analysis this call ran, instead of running it a second time. \
            All drilldown thresholds and limits use their configured defaults. \
            Context values may be passed to tune how the analysis queries the cube, for instance to raise their time limit; use getAvailableContextValues to know which ones the cube accepts and what values they take."""
	)
	public String runAutoExplain(
		@ToolParam(description = "Name of the cube") String cubeName,
		@ToolParam(description = "Measure whose variation is being explained.") Measure measureToCompare,
		@ToolParam(description = "The two members to compare, belonging to the level to compare") List<String> membersToCompare,
		@ToolParam(description = "Level to compare.") Level levelToCompare,
		@ToolParam(description = "Location to start the analysis from, as one member per hierarchy it restricts. Can be empty. A hierarchy can only be restricted to a single member.") List<Member> identifiedMembers,
		@ToolParam(description = "MdX query with filters to apply") String mdxFilterQuery,
		@ToolParam(description = "Do the user wants to add contribution tables to final output") Boolean contributionTables,
		@ToolParam(
				description = "Context values applied to every query of the analysis, as property name to value, "
						+ "for example {\"queriesTimeLimit\": \"120\"}. Omit when the cube defaults are fine.",
				required = false
		) Map<String, String> contextValues
	) throws QueryException {
		ContextValueUtils.checkSettableContextValues(contextValues);
		// Validation for members existence
		if (identifiedMembers != null) {
			identifiedMembers.forEach(identifiedMember -> {
				if (!ValidationUtils.checkExistingMember(activePivotManager, cubeName, identifiedMember)) {
					throw new IllegalArgumentException(
						"No member %s in level %s of cube %s."
							.formatted(
								Arrays.toString(identifiedMember.getNamePath()),
								identifiedMember.getLevel().toLevelIdentifier().toDescription(),
								cubeName
							)
					);
				}
			});
		}
		IActivePivot pivot = activePivotManager.getActivePivot(cubeName).getHead();
		AutoExplainToolRequest autoExplainToolRequest = new AutoExplainToolRequest(
			cubeName,
			measureToCompare,
			membersToCompare,
			levelToCompare,
			AutoExplainUtils.getIdentifiedMembersPerLevel(pivot, identifiedMembers),
			mdxFilterQuery,
			contributionTables,
			contextValues
		);

		AutoExplainUtils.logInvocation("runAutoExplain", autoExplainToolRequest);

		// tool calling uses DEFAULT drilldown filters (no thresholds provided by the model).
		AutoExplainProcessResult autoExplainProcessResult = autoExplainOrchestratorService.process(
			AutoExplainUtils.toJsonParameters(autoExplainToolRequest, false)
		);
		String resultKey = autoExplainProcessResult.resultKey();
		if (resultKey == null) {
			// No result was stored: only the output is returned, without a key.
			return String.valueOf(autoExplainProcessResult.output());
		}
		return "resultKey=" + resultKey + System.lineSeparator() + System.lineSeparator() + autoExplainProcessResult.output();
	}
}
