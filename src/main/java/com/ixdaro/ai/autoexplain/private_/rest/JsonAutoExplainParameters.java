package com.ixdaro.ai.autoexplain.private_.rest;

import java.util.List;
import java.util.Map;

/**
 * JSON input parameters for the Auto-Explain {@link AutoExplainController REST controller}.
 *
 * @param cubeName                    Cube name.
 * @param measureToCompare            Measure for which to compare two members.
 * @param membersToCompare            Members of the cube to compare.
 * @param levelInformationToCompare   Hierarchy or level on which to see the evolution of the
 *                                    members.
 * @param identifiedMembersInformation Members on which to have information.
 * @param hierarchyInformationToExplore Hierarchies on which to have a focus.
 * @param mdxFilters                  MDX filters to run auto-explain with.
 * @param context                     Context values to run auto-explain with.
 * @param summary                     Whether to perform sub-group introductions only, or the full
 *                                    deep dive.
 * @param uiPage                      Whether to return JSON for the UI, or the report in MD
 *                                    format.
 */
public record JsonAutoExplainParameters(
    String cubeName,
    String measureToCompare,
    List<String> membersToCompare,
    String levelInformationToCompare,
    List<String> identifiedMembersInformation,
    List<String> hierarchyInformationToExplore,
    String mdxFilters,
    Map<String, String> context,
    boolean summary,
    boolean uiPage,
    Boolean contributionTables,
    Double minVariationThreshold,
    Double maxEntropy,
    Integer maxDepth,
    Double minPercentageRelativeContribution,
    Double minPercentageAbsoluteContribution,
    Integer maxDistinctHierarchies,
    Boolean includeOppositeContributors,
    Integer maxMembersPerLevel) {}
