package com.ixdaro.ai.chat.private_.toolbox;

import com.ixdaro.ai.autoexplain.private_.results.AutoExplainResultStore;
import com.ixdaro.ai.autoexplain.private_.service.utils.PermissionUtils;
import com.ixdaro.ai.chat.private_.service.toolcallback.ToolCapability;
import com.ixdaro.ai.chat.private_.service.utils.LoggerUtils;

import lombok.RequiredArgsConstructor;

import org.springframework.ai.tool.annotation.Tool;
import org.springframework.ai.tool.annotation.ToolParam;
import org.springframework.stereotype.Service;

/**
 * Lets the assistant drop an Auto-Explain analysis that is no longer wanted.
 */
@Service
@RequiredArgsConstructor
public class RemoveAutoExplainResultTool {

	private final AutoExplainResultStore autoExplainResultStore;

	/**
	 * Drops one analysis.
	 *
	 * <p>Permission-filtered: a key naming an analysis this user may not see names nothing here, so it cannot be
	 * dropped either.
	 *
	 * @param resultKey the key the result was returned under, as {@code findAutoExplainResults} reports it.
	 * @return what became of the analysis; never {@code null}.
	 */
	@ToolCapability("write")
	@Tool(
			name = "removeAutoExplainResult",
			description = "Drops one stored Auto-Explain analysis, identified by its result key, so that it can no "
					+ "longer be listed or turned into a page. Call this ONLY when the user asks for an analysis to be "
					+ "removed, dropped or forgotten. Never call it to tidy up, to free room, or after showing a page: "
					+ "dropping a key the user may still ask the page for loses that analysis, and the only way back is "
					+ "to run it again. Use findAutoExplainResults first when the user describes the analysis instead "
					+ "of naming its key, and confirm with them which one they mean if more than one matches. Reports "
					+ "whether an analysis was dropped; nothing is dropped, and nothing fails, when the key names no "
					+ "analysis available to this user."
	)
	public String removeAutoExplainResult(
			@ToolParam(description = "Key of the Auto-Explain result to drop, as listed by findAutoExplainResults.") final String resultKey
	) {
		if (this.autoExplainResultStore.remove(resultKey, PermissionUtils.currentUserPermissionsOrNone())) {
			LoggerUtils.CHAT_LOGGER.atInfo().log(() -> "Dropped the Auto-Explain result " + resultKey + ".");
			return "Dropped the Auto-Explain analysis " + resultKey + ".";
		}
		return "No Auto-Explain analysis " + resultKey + " available to this user, so nothing was dropped."
				+ " Call findAutoExplainResults to list the analyses that are, or getAutoExplainPagePayload if the user "
				+ "wanted the page of one instead.";
	}
}
