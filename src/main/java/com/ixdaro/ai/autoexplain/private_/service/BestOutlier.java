package com.ixdaro.ai.autoexplain.private_.service;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellSet;
import com.ixdaro.ai.autoexplain.private_.constants.drilldown.AutoExplainDrillDownConstants;
import com.ixdaro.ai.autoexplain.private_.constants.parameters.AutoExplainParameters;
import com.ixdaro.ai.autoexplain.private_.output.event.DrilldownEventRecorder;
import com.ixdaro.ai.autoexplain.private_.output.intermediate.Member;
import com.ixdaro.ai.autoexplain.private_.service.utils.CalculationUtils;
import com.ixdaro.ai.autoexplain.private_.service.utils.LoggerUtils;
import com.ixdaro.ai.autoexplain.private_.utils.ComputeVariationUtils;
import com.ixdaro.ai.autoexplain.private_.utils.MeasureNameUtils;
import com.ixdaro.ai.autoexplain.private_.utils.MembersCountHierarchyFilteringUtils;
import com.ixdaro.ai.autoexplain.private_.utils.MembersCountHierarchyFilteringUtils.HierarchySelection;
import com.ixdaro.ai.autoexplain.private_.utils.MembersCountHierarchyFilteringUtils.MemberVariationCount;
import com.ixdaro.ai.autoexplain.private_.utils.QueryRunnerUtils;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A lower entropy is a better candidate. level and members are null only for the initial candidate
 * that no level has beaten.
 */
public record BestOutlier(double entropy, double score, ILevelInfo level, Map<Object, BestOutlier.OutlierParameters> members) {

    public record OutlierParameters(Double marginalVariation, Double variation, int count) {}

    public static BestOutlier computeBestOutliers(
            final AutoExplainDrillDownConstants autoExplainDrillDownConstants,
            final AutoExplainParameters autoExplainParameters,
            final HierarchyIdentifierToLevelDepth hierarchyIdentifierToLevelDepth,
            final Member drillDownLocation,
            final Double variation,
            final DrilldownEventRecorder eventRecorder
    ) {
        final Map<HierarchyIdentifier, List<ILevelInfo>> levelsMap = autoExplainDrillDownConstants.getLevelsMap();

        // Register the initial best outlier with no selected member.
        BestOutlier bestOutlier = new BestOutlier(autoExplainParameters.getMaxEntropy(), 0.0, null, null);
        // Select the hierarchies to explore.
        final Collection<HierarchySelection> selectedHierarchies = MembersCountHierarchyFilteringUtils.selectHierarchiesToExplore(
            autoExplainDrillDownConstants,
            autoExplainParameters,
            hierarchyIdentifierToLevelDepth,
            drillDownLocation,
            eventRecorder
        );

        // The message is built only when debug logging is enabled, and lists at most 10 members
        // per hierarchy.
        LoggerUtils.LOGGER_AUTOEXPLAIN.atDebug().log(() -> {
            final StringBuilder builder = new StringBuilder()
                .append("Selected hierarchies to explore:")
                .append(System.lineSeparator());
            for (final HierarchySelection selected : selectedHierarchies) {
                builder.append(selected.hierarchy())
                    .append(" at level ")
                    .append(hierarchyIdentifierToLevelDepth.getLevelDepth(selected.hierarchy()))
                    .append(" for members ")
                    .append(selected.selectedMembers().keySet().stream().limit(10).toList())
                    .append(System.lineSeparator());
            }
            return builder.toString();
        });

        for (final HierarchySelection hierarchySelection : selectedHierarchies) {
            LoggerUtils.LOGGER_AUTOEXPLAIN.atInfo()
                .log(() -> String.format(
                    "Started analysis at location %s for hierarchy %s",
                    drillDownLocation.value(),
                    hierarchySelection.hierarchy()
                ));
            final long start = System.nanoTime();
            // Find hierarchy and at which level it is.
            final HierarchyIdentifier hierarchyIdentifier = hierarchySelection.hierarchy();
            final List<ILevelInfo> hierarchyLevels = levelsMap.get(hierarchyIdentifier);
            // The stored depth is used as the index of the next level to drill in that hierarchy.
            final int levelOrdinal = hierarchyIdentifierToLevelDepth.getLevelDepth(hierarchyIdentifier);

            // A depth equal to the number of levels means the hierarchy is fully drilled, so it is
            // skipped without logging.
            if (levelOrdinal < hierarchyLevels.size()) {
                final ILevelInfo level = hierarchyLevels.get(levelOrdinal);
                final Map<Object, Double> siblingVariationPerMember = computeSiblingVariations(
                    autoExplainDrillDownConstants,
                    drillDownLocation,
                    level,
                    hierarchySelection
                );

                // Because the comparison is strict, an earlier hierarchy wins entropy ties. The
                // order of selectedHierarchies therefore matters.
                bestOutlier = getLevelBestOutlier(
                    autoExplainParameters,
                    level,
                    variation,
                    bestOutlier,
                    hierarchySelection,
                    siblingVariationPerMember
                );
                LoggerUtils.LOGGER_AUTOEXPLAIN.atInfo()
                    .log(() -> String.format(
                        "Finished analysis at location %s for hierarchy %s. Elapsed time: %s sec. ",
                        drillDownLocation.value(),
                        hierarchyIdentifier.toDescription(),
                        TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - start)
                    ));
            }
        }

        return bestOutlier;
    }

    /**
     * Compute sibling variations for the query constructed from the drill down location specified and
     * a level.
     *
     * @param autoExplainDrillDownConstants drilldown constants.
     * @param drilldownMember Drill-down location.
     * @param level Level to compute sibling variations on.
     * @param hierarchySelection Selection of members to consider in {@code level}.
     * @return A mapping from members to their contribution to the {@code siblingVariation}
     *         associated to the {@code drilldownMember}.
     */
    private static Map<Object, Double> computeSiblingVariations(
            final AutoExplainDrillDownConstants autoExplainDrillDownConstants,
            final Member drilldownMember,
            final ILevelInfo level,
            final HierarchySelection hierarchySelection
    ) {
        // Run sibling variation query on the selected members of the level.
        final Member drillDownMemberPlusLevelMembers = drilldownMember.copy();
        // All selected members are added at once, so a single query returns the sibling values of
        // every member.
        drillDownMemberPlusLevelMembers.addLocation(
            level.getIdentifier(),
            hierarchySelection.selectedMembers().keySet().stream().toList()
        );
        final ICellSet siblingResults = QueryRunnerUtils.runSiblingMeasureQuery(
            autoExplainDrillDownConstants,
            drillDownMemberPlusLevelMembers,
            autoExplainDrillDownConstants.getMeasureToCompare()
        );
        /*
         * Compute sibling variation per member.
         */
        return ComputeVariationUtils.computeVariationPerMember(
            autoExplainDrillDownConstants,
            siblingResults,
            MeasureNameUtils.getSiblingMeasureName(
                autoExplainDrillDownConstants.getCubeName(),
                autoExplainDrillDownConstants.getAutoExplainConfiguration()
            ),
            level
        );
    }

    /**
     * Find best outlier and score at this level.
     *
     * @param autoExplainParameters Auto-explain parameters.
     * @param level Level to get the best outliers from.
     * @param variation Total variation of the current drilldown location.
     * @param bestOutlier best outlier for now.
     * @param hierarchySelection Selection of members to consider at this level.
     * @param siblingVariationPerMember mapping from member to sibling variation on this level.
     * @return Actual best outliers and scores for the {@code level} with this drilldown location.
     */
    private static BestOutlier getLevelBestOutlier(
            final AutoExplainParameters autoExplainParameters,
            final ILevelInfo level,
            final Double variation,
            final BestOutlier bestOutlier,
            final HierarchySelection hierarchySelection,
            final Map<Object, Double> siblingVariationPerMember
    ) {
        // Compute marginal variation per member, using the sibling's variation.
        final Map<Object, Double> marginalVariationPerMember = siblingVariationPerMember
            .entrySet()
            .stream()
            .collect(Collectors.toMap(Entry::getKey, entry -> variation - entry.getValue()));
        // Each marginal variation is the total variation minus the member's sibling variation:
        // with a variation of 100 and a sibling variation of 70 the member accounts for 30.
        final int numberOfMembers = marginalVariationPerMember.size();
        // A single member is returned without comparing against the current best, so it replaces
        // any earlier candidate.
        if (numberOfMembers == 1) {
            // If only one member at this level, then entropy is 0 and consequent outlier score is 1
            final Object outlierMember = marginalVariationPerMember.keySet().iterator().next();
            final var outlierParameters = new OutlierParameters(
                variation,
                variation,
                hierarchySelection.selectedMembers().get(outlierMember).count()
            );
            return new BestOutlier(0d, 1d, level, Map.of(outlierMember, outlierParameters));
        } else {
            // Compute entropy.
            final double entropy = CalculationUtils.computeEntropy(variation, marginalVariationPerMember);
            if (entropy < bestOutlier.entropy()) {
                // Keep the members with the highest marginal variation above the threshold.
                final Map<Object, OutlierParameters> outliers = getMembersWithHighestVariation(
                    autoExplainParameters,
                    variation,
                    marginalVariationPerMember,
                    numberOfMembers,
                    hierarchySelection
                );

                final double marginalVariationForOutliers = marginalVariationPerMember.entrySet()
                    .stream()
                    .filter(entry -> outliers.containsKey(entry.getKey()))
                    .mapToDouble(Entry::getValue)
                    .sum();
                // Score is the share of the variation explained by the outliers. With a variation
                // of 100 and outliers whose marginal variations sum to 70, the score is 0.7.
                final double scoreBestOutliers = marginalVariationForOutliers / variation;
                return new BestOutlier(entropy, scoreBestOutliers, level, outliers);
            } else {
                return bestOutlier;
            }
        }
    }

    /**
     * Get significant outliers for a level.
     *
     * @param autoExplainParameters Auto-explain parameters.
     * @param variation Total variation at current drilldown location.
     * @param variationPerMember Mapping of individual members variation.
     * @param numberOfMembers Number of members at this level.
     * @param hierarchySelection Hierarchy to get the outliers from.
     * @return Set of outlier members.
     */
    private static Map<Object, OutlierParameters> getMembersWithHighestVariation(
            final AutoExplainParameters autoExplainParameters,
            final Double variation,
            final Map<Object, Double> variationPerMember,
            final int numberOfMembers,
            final HierarchySelection hierarchySelection
    ) {
        final boolean includeOppositeContributors = autoExplainParameters.isIncludeOppositeContributors();
        // Gives -1, 0 or 1; 0 only when the variation is zero.
        final double signVariance = Math.signum(variation);
        final Stream<Entry<Object, Double>> sortedMembers = getSortedMembers(
            signVariance,
            variationPerMember,
            includeOppositeContributors
        );
        // remove insignificant contributors;
        final int maxNumberOfOutliers = CalculationUtils.computeMaxNumberOfOutliersPerLevel(numberOfMembers);
        final double minPercentageRelativeContribution = autoExplainParameters.getMinPercentageRelativeContribution();
        // The threshold keeps the sign of the variation: 5 percent of -200 gives -10.
        final double threshold = (minPercentageRelativeContribution * variation) / 100;
        return sortedMembers
            .limit(maxNumberOfOutliers)
            .filter(entry -> {
                if (includeOppositeContributors) {
                    // Both sides are absolute, so a member pulling against the total still counts
                    // if it is large enough.
                    return Math.abs(entry.getValue()) > Math.abs(threshold);
                } else {
                    // Multiplying by the sign flips the comparison for a negative variation, so
                    // with a threshold of -10 a member at -15 passes. With a zero variation both
                    // sides are 0 and nothing passes.
                    return entry.getValue() * signVariance > threshold * signVariance;
                }
            })
            .collect(Collectors.toMap(
                Entry::getKey,
                entry -> {
                    // Every member in the sibling results must be in the selection, otherwise this
                    // is null and the calls below throw.
                    final MemberVariationCount memberVariationCount = hierarchySelection.selectedMembers()
                        .get(entry.getKey());
                    return new OutlierParameters(
                        entry.getValue(),
                        memberVariationCount.variation(),
                        memberVariationCount.count()
                    );
                },
                (x, y) -> x,
                LinkedHashMap::new
            ));
    }

    private static Stream<Entry<Object, Double>> getSortedMembers(
            final double signVariance,
            final Map<Object, Double> variationPerMember,
            final boolean includeOppositeContributors
    ) {
        // For positive variation: order by decreasing contribution order. With opposite contributors:
        // order by decreasing absolute contribution.
        final Comparator<Entry<Object, Double>> comparator;
        if (includeOppositeContributors) {
            comparator = Map.Entry.<Object, Double>comparingByValue(Comparator.comparing(Math::abs)).reversed();
        } else {
            // Ascending order puts the most negative contributions first. A zero variation falls
            // through to descending order.
            if (signVariance == -1) {
                // For negative variation: order by increasing contribution
                comparator = Map.Entry.comparingByValue();
            } else {
                comparator = Map.Entry.<Object, Double>comparingByValue().reversed();
            }
        }
        return variationPerMember.entrySet().stream().sorted(comparator);
    }

}
