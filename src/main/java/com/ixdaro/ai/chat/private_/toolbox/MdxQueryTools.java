package com.ixdaro.ai.chat.private_.toolbox;

import com.ixdaro.activepivot.server.intf.private_.rest.query.IJsonQueryService;
import com.ixdaro.activepivot.server.json.api.cellset.JsonCellSetData;
import com.ixdaro.ai.chat.private_.service.toolcallback.ToolCapability;
import com.ixdaro.ai.chat.private_.service.utils.LoggerUtils;
import com.ixdaro.ai.chat.private_.toolbox.utils.ContextValueUtils;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.ai.tool.annotation.Tool;
import org.springframework.ai.tool.annotation.ToolParam;
import org.springframework.stereotype.Service;

/**
 * Tools for executing MDX queries against the underlying cube.
 * The LLM can use these tools to retrieve data for various analytical purposes.
 */
@Service
@RequiredArgsConstructor
public class MdxQueryTools {

	private final IJsonQueryService queryService;

	/**
	 * Executes the given MDX query.
	 * This tool lets the LLM use the capabilities of MDX to compute any data it deems necessary.
	 * @param mdx the MDX query to execute.
	 * @param contextValues the context values to apply to this query only.
	 * @return the results of the query.
	 */
	@ToolCapability("read")
	@Tool(
			name = "runMdxQuery",
			description = "Run an MDX query against the Atoti server and return the result. "
					+ "Context values may be passed to tune how this single query is executed, for instance to "
					+ "raise its time limit; they apply to this query only and are discarded once it completes. "
					+ "Use getAvailableContextValues to know which ones the cube accepts and what values they take."
	)
	public JsonCellSetData runMdxQuery(
			@ToolParam(description = "Valid MDX query for the cube with existing measures and levels.") String mdx,
			@ToolParam(
					description = "Context values to apply to this query, as property name to value, for example "
							+ "{\"queriesTimeLimit\": \"120\"}. Omit when the cube defaults are fine.",
					required = false
			) Map<String, String> contextValues
	) {
		LoggerUtils.CHAT_LOGGER.atDebug().log(() -> "Running MDX query: " + mdx + " with context values: " + contextValues);
		ContextValueUtils.checkSettableContextValues(contextValues);
		JsonCellSetData result = (JsonCellSetData) this.queryService.executeMdxQuery(contextValues, mdx);
		LoggerUtils.CHAT_LOGGER.debug("MDX query executed successfully.");
		return result;
	}
}
