/*
 * Holds the string names of the chat tools as one constant per tool, in a class with a private
 * constructor so that only the static fields are used. The value, not the constant name, is what
 * identifies a tool, so a renamed value must still match every place that compares against it.
 */
package com.ixdaro.ai.chat.private_.constants;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Constants for tool names.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class ToolNames {
    /**
     * The constants are in alphabetical order of constant name. Some carry a TOOL_ prefix and some
     * do not, and the prefix does not change how a constant is used.
     */
    public static final String ADDITIONAL_ANALYSIS_GUIDANCE = "getAdditionalAnalysisGuidance";
    public static final String CLEAR_HISTORY = "clearHistory";
    /**
     * The calculated-member constants (create, update, delete and the retrieve variants) share the
     * CalculatedMember wording in their values. Only the catalog-style retrievals for measures,
     * named sets and KPIs use plural values.
     */
    public static final String CREATE_CALCULATED_MEMBER = "createCalculatedMember";
    public static final String DELETE_CALCULATED_MEMBER = "deleteCalculatedMember";
    public static final String RETRIEVE_CALCULATED_MEASURES = "retrieveCalculatedMeasures";
    public static final String RETRIEVE_ONE_CALCULATED_MEMBER = "retrieveOneCalculatedMember";
    public static final String RETRIEVE_CALCULATED_MEMBERS = "retrieveCalculatedMembers";
    public static final String RETRIEVE_NAMED_SETS = "retrieveNamedSets";
    public static final String RETRIEVE_KPIS = "retrieveKpis";
    public static final String TOOL_AVAILABLE_CONTEXT_VALUES = "getAvailableContextValues";
    public static final String TOOL_AVAILABLE_CUBE_NAMES = "getAvailableCubeNames";
    public static final String TOOL_AVAILABLE_DIMENSIONS = "getAvailableDimensions";
    public static final String TOOL_AVAILABLE_HIERARCHIES = "getAvailableHierarchies";
    public static final String TOOL_AVAILABLE_LEVELS = "getAvailableLevels";
    /**
     * The value ends in ByFolder, but the constant name does not. Code that looks tools up by this
     * value must use the longer string.
     */
    public static final String TOOL_AVAILABLE_MEASURES = "getAvailableMeasuresByFolder";
    public static final String TOOL_AVAILABLE_MEASURE_FOLDERS = "getAvailableMeasureFolders";
    /**
     * The value is split onto the next line only to keep the line short; it is a single literal.
     */
    public static final String TOOL_AVAILABLE_MEMBERS_FROM_LEVEL =
            "getAvailableMembersFromLevelIdentifier";
    public static final String TOOL_REMOVE_AUTO_EXPLAIN_RESULT = "removeAutoExplainResult";
    public static final String TOOL_RUN_AUTO_EXPLAIN = "runAutoExplain";
    public static final String TOOL_CONNECTED_SERVERS = "getConnectedServers";
    public static final String TOOL_GET_AUTO_EXPLAIN_PAGE_PAYLOAD = "getAutoExplainPagePayload";
    public static final String TOOL_CUBE_CONTEXT = "getCubeContext";
    /**
     * The check* names return whether a cube element exists. The get*FromName names further down
     * resolve an element from a name.
     */
    public static final String TOOL_EXISTING_CUBE = "checkExistingCube";
    public static final String TOOL_FIND_AUTO_EXPLAIN_RESULTS = "findAutoExplainResults";
    public static final String TOOL_EXISTING_DIMENSION = "checkExistingDimension";
    public static final String TOOL_EXISTING_HIERARCHY = "checkExistingHierarchy";
    public static final String TOOL_EXISTING_MEASURE = "checkExistingMeasure";
    public static final String TOOL_EXISTING_LEVEL = "checkExistingLevel";
    /**
     * This check is scoped to a level, unlike the other existence checks, which take one element
     * name each.
     */
    public static final String TOOL_EXISTING_MEMBER_IN_LEVEL = "checkExistingMemberInLevel";
    public static final String TOOL_HIERARCHY_FROM_NAME = "getHierarchyFromName";
    public static final String TOOL_LEVEL_FROM_NAME = "getLevelFromName";
    public static final String TOOL_MEASURE_FROM_NAME = "getMeasureFromName";
    public static final String TOOL_MEMBER_FROM_NAME = "getMemberFromName";
    public static final String TOOL_RUN_MDX_QUERY = "runMdxQuery";
    public static final String UPDATE_CALCULATED_MEMBER = "updateCalculatedMember";
}
