package com.ixdaro.ai.chat.private_.constants;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Constants used for parameter names, field names, and structural keys across all tool input/output
 * classes. These centralize string literals to avoid duplication between tool methods and their
 * corresponding type classes.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class ToolConstants {
    // Parameter/field existence checks
    public static final String CAPTION_PATH = "captionPath";
    public static final String CURRENT = "current";
    public static final String HIERARCHY_NAME = "hierarchyName";
    public static final String LEVEL_COORDINATES = "levelCoordinates";
    public static final String NAME_PATH = "namePath";
    public static final String REACHABLE = "reachable";
    public static final String VERSION = "version";

    // Parameter/field value structural keys
    public static final String KEY = "key";
    public static final String VALUE = "value";

    // Tool response envelope keys
    public static final String RESULT = "result";
    /**
     * Envelope keys are shared between tool methods and their type classes. Changing a value here
     * changes both sides together, but not any external consumer of the responses.
     */
    public static final String RESULT_KEY = "resultKey";
    public static final String TOOL_PREFIX = "toolPrefix";
    public static final String SERVER = "server";
    public static final String SERVER_URL = "serverUrl";
    public static final String URL = "url";

    // Auto-explain tool parameter keys
    public static final String PARAMETERS = "params";
    public static final String PAYLOAD = "payload";

    // Tool input/output field names
    public static final String DIMENSION_NAME = "dimensionName";
    public static final String MEASURE_NAME = "measureName";
    public static final String LEVEL_NAME = "levelName";
    public static final String CONTEXT_VALUES = "contextValues";
    public static final String ROWS = "rows";
    public static final String COLUMNS = "columns";
    public static final String MDX_FILTERS = "mdxFilters";

    // Comparison tool field names
    public static final String IDENTIFIED_MEMBERS = "identifiedMembers";
    public static final String LEVEL_TO_COMPARE = "levelToCompare";
    public static final String MEMBERS_TO_COMPARE = "membersToCompare";

    // Prompt file path
    public static final String PROMPT_PATH = "prompts/prompt.txt";
    /**
     * Classpath location of the base system prompt, read by CubeDescriptionsService. If the file
     * is moved without updating this path, a warning is logged and the base prompt becomes empty.
     */
    public static final String INSTRUCTIONS = "instructions";
    public static final String REPORTED_NAME = "reportedName";
    public static final String PARENT_TUPLE = "parentTuple";
}
