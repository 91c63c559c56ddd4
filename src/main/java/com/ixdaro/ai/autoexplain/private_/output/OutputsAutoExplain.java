package com.ixdaro.ai.autoexplain.private_.output;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.ai.autoexplain.private_.constants.parameters.AutoExplainParameters;
import com.ixdaro.ai.autoexplain.private_.output.event.DrilldownEventRecorder;
import com.ixdaro.ai.autoexplain.private_.output.intermediate.Member;
import com.ixdaro.ai.autoexplain.private_.output.intermediate.Variations;
import com.ixdaro.ai.autoexplain.private_.service.BestOutlier;
import com.ixdaro.ai.autoexplain.private_.service.utils.CalculationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

/**
 * Keep track of the outputs of the detection algorithm.
 *
 * <ul>
 *   <li>The members Variation, which stores the members visited in drilldown steps with their
 *       variation
 *   <li>final members, which are the locations of leaves in the drilldown tree
 *   <li>A recorder of the different steps done in the drilldown (cf {@link
 *       DrilldownEventRecorder})
 *   <li>The max depth reached in the drilldown tree.
 * </ul>
 *
 * The collection getters return unmodifiable views.
 */
@Getter
public class OutputsAutoExplain {

  /** Store the drilldown steps performed and their variation. */
  private final Map<Member, Variations> membersVariation;

  /** The final members to display to the user. */
  private final List<Member> finalMembers;

  /** Records the steps taken during drilldown execution. */
  private final DrilldownEventRecorder eventRecorder;

  /** The maximum depth reached in the drilldown tree (deepest branch). */
  private int maxDepthReached = 0;

  /** Constructor initialising the map of members and variation. */
  public OutputsAutoExplain() {
    // Insertion order of visited locations is kept, so iteration follows the drilldown order.
    this.membersVariation = new LinkedHashMap<>();
    this.finalMembers = new ArrayList<>();
    this.eventRecorder = new DrilldownEventRecorder();
  }

  /** Returns an unmodifiable view of the members variation map. */
  public Map<Member, Variations> getMembersVariation() {
    return Collections.unmodifiableMap(membersVariation);
  }

  /** Returns an unmodifiable view of the final members list. */
  public List<Member> getFinalMembers() {
    return Collections.unmodifiableList(finalMembers);
  }

  public void recordDepth(final int depth) {
    // Keeps the maximum only; a smaller or equal depth leaves the value unchanged.
    if (depth > maxDepthReached) {
      maxDepthReached = depth;
    }
  }

  /**
   * Add a new location to the members visited and its variation
   *
   * @param member the member to add
   * @param variations the variations of the location
   */
  public void addMemberVariation(final Member member, final Variations variations) {
    if (member != null) {
      // The key is a copy, so later changes to the caller's location cannot alter a stored key. A
      // null member is ignored, and an equal member replaces the earlier variations.
      membersVariation.put(member.copy(), variations);
    }
  }

  /**
   * Add the final members to the list. They will be displayed to the user at the end
   *
   * @param finalMember the location to add
   */
  public void addFinalMembers(final Member finalMember) {
    if (finalMember != null) {
      // Copied for the same reason. Null is ignored and duplicates are kept, since this is a list.
      finalMembers.add(finalMember.copy());
    }
  }

  /**
   * When we have a variation and want to compute its contribution before adding it to the outputs.
   *
   * @param drillDownLocation the location of the cube
   * @param parentVariation the variation of the parent
   * @param currentVariation the variation found for the current level
   */
  public void addMemberContribution(
      final Member drillDownLocation,
      final double parentVariation,
      final double currentVariation) {
    double memberRelativeContribution =
        CalculationUtils.computePercentageVariation(parentVariation, currentVariation);
    Member parentLocation = drillDownLocation.retrieveParentLocation();
    // The parent location must have been recorded before; otherwise get returns null and this call
    // throws NullPointerException.
    double percentageParentAbsoluteContribution =
        membersVariation.get(parentLocation).absoluteContribution();
    // The parent's absolute share scales the relative one: 40% of a parent at 50% gives 20%.
    double memberAbsoluteContribution =
        (memberRelativeContribution * percentageParentAbsoluteContribution) / 100;
    Variations variations =
        new Variations(parentVariation, memberRelativeContribution, memberAbsoluteContribution);
    addMemberVariation(drillDownLocation, variations);
  }

  /**
   * Evaluates whether a location's relative and absolute contributions exceed the configured
   * thresholds for further exploration.
   *
   * @param drillDownLocation The location to evaluate within the cube.
   * @return true if both relative and absolute contributions are strictly greater than their
   *     respective thresholds; false otherwise.
   */
  public boolean isContributionAboveThreshold(
      final AutoExplainParameters autoExplainParameters, final Member drillDownLocation) {
    // The location must already be recorded, or this throws NullPointerException.
    Variations memberContribution = membersVariation.get(drillDownLocation);
    double relativeContribution = memberContribution.relativeContribution();
    double absoluteContribution = memberContribution.absoluteContribution();
    double minPercentageRelativeContribution =
        autoExplainParameters.getMinPercentageRelativeContribution();
    double minPercentageAbsoluteContribution =
        autoExplainParameters.getMinPercentageAbsoluteContribution();

    // Magnitudes are compared, so negative contributions count as well, and the test is strict.
    // With a threshold of 10, -12 passes and exactly 10 does not.
    return Math.abs(relativeContribution) > minPercentageRelativeContribution
        && Math.abs(absoluteContribution) > minPercentageAbsoluteContribution;
  }

  /**
   * Builds a dynamic drilldown trace explaining the algorithm's exploration steps. Uses the event
   * recorder to generate a human-readable summary of all drilldown actions.
   *
   * @return a string describing the steps taken during the drilldown process
   */
  public String buildDrilldownExplanation() {
    return eventRecorder.buildMessage();
  }

  /**
   * Gets the drilldown explanation as a StringBuilder. Delegates to {@link
   * #buildDrilldownExplanation()}.
   *
   * @return the drilldown exploration trace
   */
  public StringBuilder getDrilldownExplanation() {
    // A new builder on each call, so appending to it leaves the recorder untouched.
    return new StringBuilder(buildDrilldownExplanation());
  }

  /**
   * Computes and records the contribution weight of discovered outliers relative to their parent
   * location in the drilldown hierarchy.
   *
   * <p>When outliers are identified during drilldown, this method:
   *
   * <ol>
   *   <li>Calculates the relative and absolute contribution of the outliers group.
   *   <li>Registers these contribution metrics in memberVariation map for reporting.
   *   <li>It records the event in the eventRecorder to keep the logs of the drilldown
   * </ol>
   *
   * @param drillDownLocation the current position in the cube hierarchy
   * @param bestOutlier the outliers found
   * @param parentVariation the variation measure at the parent location
   */
  public void recordBestOutlier(
      final Member drillDownLocation, final BestOutlier bestOutlier, final Double parentVariation) {
    ILevelInfo bestOutlierLevel = bestOutlier.level();
    Map<Object, BestOutlier.OutlierParameters> outlierMembers = bestOutlier.members();
    Member drilldownLocationOutliers = drillDownLocation.copy();
    // All outlier members are stored as one list value on the outlier level, in the key set's
    // iteration order, forming a single grouped location.
    drilldownLocationOutliers.addLocation(
        bestOutlierLevel.getIdentifier(), outlierMembers.keySet().stream().toList());

    // Compute and set the variations of the outliers
    double relativeContributionOutliers =
        CalculationUtils.computePercentageVariation(1, bestOutlier.score());
    double percentageAbsoluteContributionParent =
        membersVariation.get(drillDownLocation).absoluteContribution();
    double absoluteContributionOutliers =
        (relativeContributionOutliers * percentageAbsoluteContributionParent) / 100;
    Variations variations =
        new Variations(
            parentVariation, relativeContributionOutliers, absoluteContributionOutliers);
    // Stored directly without a further copy, since drilldownLocationOutliers is already a fresh
    // copy. An existing entry for the same group is replaced.
    membersVariation.put(drilldownLocationOutliers, variations);

    eventRecorder.recordOutliersFound(
        bestOutlierLevel.getName(),
        outlierMembers,
        relativeContributionOutliers,
        absoluteContributionOutliers);
  }
}
