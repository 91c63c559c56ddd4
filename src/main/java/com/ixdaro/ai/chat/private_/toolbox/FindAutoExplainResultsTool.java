package com.ixdaro.ai.chat.private_.toolbox;

import com.ixdaro.ai.autoexplain.private_.rest.JsonAutoExplainParameters;
import com.ixdaro.ai.autoexplain.private_.results.AutoExplainResultStore;
import com.ixdaro.ai.autoexplain.private_.results.AutoExplainRun;
import com.ixdaro.ai.autoexplain.private_.service.utils.PermissionUtils;
import com.ixdaro.ai.chat.private_.service.toolcallback.ToolCapability;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.ai.tool.annotation.Tool;
import org.springframework.ai.tool.annotation.ToolParam;
import org.springframework.stereotype.Service;

/**
 * Lets the assistant discover the Auto-Explain analyses it already ran, so it can reuse one instead of running it again.
 *
 * <p>{@link #findAutoExplainResults} describes every run this user may see, or only those whose parameters mention a
 * given text.
 */
@Service
@RequiredArgsConstructor
public class FindAutoExplainResultsTool {

	private final AutoExplainResultStore autoExplainResultStore;

	/**
	 * Lists the analyses that already ran and are visible by the current user, so they can be reused.
	 *
	 * <p>The key of each result lets the assistant point someone back to an analysis that already ran, or turn it into an
	 * interactive page, without running it once again. Runs the user's permissions do not allow are not reported.
	 *
	 * @param searchTerm the text the looked-after analysis mentions, matched anywhere in its parameters.
	 * @return the matching analyses, each with the key identifying its result and the parameters it ran with; never
	 *         {@code null}.
	 */
	@ToolCapability("read")
	@Tool(
			name = "findAutoExplainResults",
			description = "Lists the Auto-Explain analyses that have already run and that this user is allowed to see, each with the key identifying its result and the parameters it ran with. Call it with a search term to find the key of one particular analysis from any part of its parameters, such as a member being compared, the cube, the measure, the level, an MDX filter or a context value. Call it with no search term when the user asks what has been run, or which analyses are available. Pass a key it reports to getAutoExplainPagePayload to build the interactive page of that analysis, instead of running runAutoExplain again. An empty list means nothing matching has been run that this user may see.")
	public List<Map<String, Object>> findAutoExplainResults(
			@ToolParam(
					// A blank string means the same as omitting the argument.
					description = "Text to look for in the parameters of the analyses, matched anywhere and ignoring case. "
							+ "Omit it to list every analysis available to this user.",
					required = false) final String searchTerm
	) {
		return this.autoExplainResultStore.listVisible(PermissionUtils.currentUserPermissionsOrNone()).stream()
				.map(FindAutoExplainResultsTool::describeRun)
				// Matched against the same fields the assistant reads, filters included.
				.filter(runDescription -> matches(runDescription, searchTerm))
				.toList();
	}

	/**
	 * Describes one run by the key of its result and the parameters it ran with.
	 */
	private static Map<String, Object> describeRun(AutoExplainRun autoExplainRun) {
		Map<String, Object> runDescription = new LinkedHashMap<>();
		runDescription.put("resultKey", autoExplainRun.resultKey());
		runDescription.put("payload", describePayload(autoExplainRun.payload().parameters()));
		return runDescription;
	}

	private static Map<String, Object> describePayload(JsonAutoExplainParameters parameters) {
		Map<String, Object> payload = new LinkedHashMap<>();
		putIfPresent(payload, "cubeName", parameters.cubeName());
		putIfPresent(payload, "measureName", parameters.measureToCompare());
		putIfPresent(payload, "membersToCompare", parameters.membersToCompare());
		putIfPresent(payload, "levelToCompare", parameters.levelInformationToCompare());
		putIfPresent(payload, "identifiedMembers", parameters.identifiedMembersInformation());
		putIfPresent(payload, "mdxFilters", parameters.mdxFilters());
		putIfPresent(payload, "contextValues", parameters.context());
		return payload;
	}

	/**
	 * Keeps only what a parameter actually says: null and empty values are left out.
	 */
	private static void putIfPresent(Map<String, Object> payload, String key, Object value) {
		if (!carriesNothing(value)) {
			payload.put(key, value);
		}
	}

	private static boolean carriesNothing(Object value) {
		return switch (value) {
			case null -> true;
			case String text -> text.isEmpty();
			case List<?> list -> list.isEmpty();
			case Map<?, ?> map -> map.isEmpty();
			default -> false;
		};
	}

	private static boolean matches(Map<String, Object> runDescription, String searchTerm) {
		if (searchTerm == null || searchTerm.isBlank()) {
			return true;
		}
		String description = (runDescription.get("resultKey") + " "
				+ ((Map<?, ?>) runDescription.get("payload")).values()).toLowerCase(Locale.ROOT);
		return description.contains(searchTerm.toLowerCase(Locale.ROOT).strip());
	}
}
