package com.ixdaro.ai.autoexplain.private_.service;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellSet;
import com.ixdaro.ai.autoexplain.avinternal.measures.AutoExplainUserProperties;
import com.ixdaro.ai.autoexplain.private_.constants.drilldown.AutoExplainDrillDownConstants;
import com.ixdaro.ai.autoexplain.private_.constants.parameters.AutoExplainParameters;
import com.ixdaro.ai.autoexplain.private_.output.OutputsAutoExplain;
import com.ixdaro.ai.autoexplain.private_.output.intermediate.Member;
import com.ixdaro.ai.autoexplain.private_.output.intermediate.Variations;
import com.ixdaro.ai.autoexplain.private_.service.utils.SummaryUtils;
import com.ixdaro.ai.autoexplain.private_.utils.QueryRunnerUtils;
import com.ixdaro.tech.core.api.query.QueryException;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Recursive drill-down analysis.
 */
public record RecursiveAnalysis(
        AutoExplainUserProperties.AutoExplainConfiguration cubeConfig,
        int depth,
        HierarchyIdentifierToLevelDepth hierarchyIdentifierToLevelDepth,
        Member drillDownLocation,
        OutputsAutoExplain outputsAutoExplain,
        AutoExplainDrillDownConstants autoExplainDrillDownConstants,
        AutoExplainParameters autoExplainParameters,
        double parentVariation
) {

    /**
     * Execute the drilldown analysis for the provided values.
     *
     * @throws QueryException If an error occurs while running one of the underlying MDX queries.
     */
    public void perform() throws QueryException {
        /* INCREASE THE DEPTH OF EXPLORATION AND PERFORM CHECKS */
        outputsAutoExplain.recordDepth(depth);
        // Reaching the depth limit ends this branch and keeps the current location as a final
        // member.
        if (depth >= autoExplainParameters.getMaxDepth()) {
            outputsAutoExplain.getEventRecorder().recordMaxDepthReached();
            outputsAutoExplain.addFinalMembers(drillDownLocation);
            return;
        }
        final ILevelInfo levelToCompare = autoExplainDrillDownConstants.getLevelToCompare();
        final String measureToCompare = autoExplainDrillDownConstants.getMeasureToCompare();
        final List<Object> membersToCompare = autoExplainDrillDownConstants.getMembersToCompare();
        final String filterValuesToDisplay =
                SummaryUtils.getFilterValuesToDisplay(drillDownLocation, levelToCompare.getIdentifier());

        // membersToCompare must hold at least two members, or get(1) throws.
        outputsAutoExplain.getEventRecorder().recordQueryDescription(
                measureToCompare,
                levelToCompare.getName(),
                membersToCompare.getFirst(),
                membersToCompare.get(1),
                filterValuesToDisplay,
                parentVariation
        );

        /* FIND THE BEST OUTLIERS AT THE CURRENT LOCATION */
        final BestOutlier outlierResult = autoDrillDown(
                parentVariation,
                hierarchyIdentifierToLevelDepth);
        // A null result means autoDrillDown has already recorded this location as final.
        if (outlierResult == null) {
            return;
        }
        // update hierarchy to level map
        final HierarchyIdentifierToLevelDepth nextState = HierarchyIdentifierToLevelDepth.copy(hierarchyIdentifierToLevelDepth)
                .updateValue(outlierResult.level().getHierarchyInfo().getIdentifier());

        /* GO THROUGH OUTLIERS */
        final Map<Object, BestOutlier.OutlierParameters> outlierMembers = outlierResult.members();
        // nextState is shared by all outlier siblings. It is a copy, so this call's own
        // hierarchyIdentifierToLevelDepth stays unchanged.
        for (Map.Entry<Object, BestOutlier.OutlierParameters> entry : outlierMembers.entrySet()) {
            if (!exploreOutlier(
                    entry,
                    outlierResult.level(),
                    parentVariation,
                    nextState
            )) {
                // The first outlier below the contribution threshold ends the loop, so the
                // outliers after it are not explored.
                return;
            }
        }
    }

    /**
     * Explore an outlier.
     */
    private boolean exploreOutlier(
            final Map.Entry<Object, BestOutlier.OutlierParameters> entry,
            final ILevelInfo outlierLevel,
            final double parentVariation,
            final HierarchyIdentifierToLevelDepth nextState
    ) throws QueryException {
        final Object outlierDiscriminator = entry.getKey();
        // The marginal variation is recorded as the contribution. The member's own variation
        // becomes the parent variation of a deeper analysis.
        final double currentVariation = entry.getValue().marginalVariation();

        /*
         * The drill-down location is updated with the new constraint.
         */
        final Member outlierMember = drillDownLocation.copy();
        outlierMember.addLocation(outlierLevel.getIdentifier(), outlierDiscriminator);
        // Recorded before the threshold check because both the check and the else branch read this
        // entry back.
        outputsAutoExplain.addMemberContribution(outlierMember, parentVariation, currentVariation);

        /*
         * Check if contribution of the new outlier is above the defined threshold.
         */
        if (outputsAutoExplain.isContributionAboveThreshold(autoExplainParameters, outlierMember)) {
            final HierarchyIdentifier hierarchyIdentifier = outlierLevel.getHierarchyInfo().getIdentifier();
            outputsAutoExplain.getEventRecorder().recordRecursiveDrilldown(
                    outlierDiscriminator,
                    hierarchyIdentifier.getHierarchyName(),
                    hierarchyIdentifier.getDimensionName()
            );

            /*
             * Is there more than one member on the currently drilled level? If yes, call recursive
             * analysis. If no, add it to the list of final outliers.
             */
            final double memberVariation = entry.getValue().variation();
            final int count = entry.getValue().count();
            // More than one underlying location means the member can be drilled further. The
            // sibling loop continues whatever the deeper analysis finds.
            if (count > 1) {
                // Recursive call
                final RecursiveAnalysis recursiveAnalysis = new RecursiveAnalysis(
                        cubeConfig,
                        depth + 1,
                        nextState,
                        outlierMember,
                        outputsAutoExplain,
                        autoExplainDrillDownConstants,
                        autoExplainParameters,
                        memberVariation
                );
                recursiveAnalysis.perform();
                return true;
            }

            final ILevelInfo levelToCompare = autoExplainDrillDownConstants.getLevelToCompare();

            final ICellSet queryOutlierMeasureToCompare = QueryRunnerUtils.runPublishedMeasuresQuery(
                    autoExplainDrillDownConstants,
                    outlierMember,
                    autoExplainDrillDownConstants.getMeasureToCompare()
            );
            final Object onlyMember =
                    queryOutlierMeasureToCompare.getCoordinate(
                            0,
                            levelToCompare.getHierarchyInfo().getOrdinal() - 1,
                            levelToCompare.getOrdinal()
                    );

            outputsAutoExplain.getEventRecorder().recordOnlyOneLocation(
                    outlierDiscriminator,
                    outlierLevel.getName(),
                    onlyMember
            );
            outputsAutoExplain.addFinalMembers(outlierMember);
            return true;
        } else {
            outputsAutoExplain.getEventRecorder().recordMinAbsoluteContribution(
                    outlierDiscriminator,
                    outlierLevel.getName(),
                    outputsAutoExplain.getMembersVariation()
                            .get(outlierMember)
                            .absoluteContribution(),
                    autoExplainParameters.getMinPercentageAbsoluteContribution()
            );
            outputsAutoExplain.addFinalMembers(outlierMember);
            // Returning false stops exploration of the remaining sibling outliers.
            return false;
        }
    }


    /**
     * Autodrilldown finds on each level the member that seems to explain the most the difference
     * from its siblings, the so called "outlier element" (potentially several). After finding these
     * elements for each level, it also finds what level best explains the data.
     *
     * @param variation                             (Double) Total variation of the data.
     * @param hierarchyIdentifierToLevelDepth       Current level depth of each hierarchy.
     * @return outlierResult                         Outlier result, containing the best outliers,
     *         or {@code null} if the drill-down stops here.
     */
    private @Nullable BestOutlier autoDrillDown(
            double variation,
            final HierarchyIdentifierToLevelDepth hierarchyIdentifierToLevelDepth
    ) {
        //Check if the variation of the parent doesn't go below the minimum authorized variation.
        if (Math.abs(variation) < autoExplainParameters.getMinVariationThreshold()) {
            // Variations whose magnitude is below the minimum are not analysed. With a minimum of
            // 5, a variation of -3 stops here.
            outputsAutoExplain.getEventRecorder().recordMinAmplitudeVariation(
                    variation,
                    autoExplainParameters.getMinVariationThreshold()
            );
            outputsAutoExplain.addFinalMembers(drillDownLocation);
            return null;
        }

        // The entry for this location is saved before the outlier search. It is put back
        // afterwards only if it went missing during that search.
        final Variations savedVariations = outputsAutoExplain.getMembersVariation().get(drillDownLocation);

        /* Find the best outlier and its score for the current location. */
        final BestOutlier bestOutlier = BestOutlier.computeBestOutliers(
                autoExplainDrillDownConstants,
                autoExplainParameters,
                hierarchyIdentifierToLevelDepth,
                drillDownLocation,
                variation,
                outputsAutoExplain.getEventRecorder()
        );
        if (savedVariations != null && !outputsAutoExplain.getMembersVariation().containsKey(drillDownLocation)) {
                outputsAutoExplain.addMemberVariation(drillDownLocation, savedVariations);
        }
        final Map<Object, BestOutlier.OutlierParameters> bestOutlierElements = bestOutlier.members();

        /*
         * Check if there was at least one outlier.
         */
        if (bestOutlierElements == null || bestOutlierElements.isEmpty()) {
            outputsAutoExplain.getEventRecorder().recordNoOutliersFound();
            outputsAutoExplain.addFinalMembers(drillDownLocation);
            return null;
        }
        // Recorded only when at least one outlier was found.
        outputsAutoExplain.recordBestOutlier(drillDownLocation, bestOutlier, variation);
        return bestOutlier;
    }

}
