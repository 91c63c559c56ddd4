/*
 * Collects the steps of an auto-explain drilldown as typed event records and turns them into one
 * narrative text. Each record method builds one event and appends it to a shared list;
 * buildMessage later walks that list in insertion order and lets appendEventMessage pick the
 * wording for each event type through a switch over the sealed event interface. Most event
 * constructors reject null arguments, so a bad record call throws NullPointerException and adds
 * nothing. Numbers are formatted with the default locale, so the decimal separator can vary.
 */
package com.ixdaro.ai.autoexplain.private_.output.event;

import com.ixdaro.ai.autoexplain.private_.service.BestOutlier;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Encapsulates events during an auto-explain drilldown operation.
 * This class maintains a list of events and provides methods to build a message from them.
 */
public final class DrilldownEventRecorder {
    
    /**
     * Holds events in call order; nothing removes entries, so each buildMessage call renders every
     * event recorded so far.
     */
    private final List<DrilldownEvent> events = new ArrayList<>();
    
    /**
     * Records the start of auto-explain.
     */
    public void recordStart() {
        events.add(new StartEvent());
    }
    
    /**
     * Records the query description.
     */
    public void recordQueryDescription(String measureToCompare, String levelName, 
                                      Object member1, Object member2, String filters, double parentVariation) {
        // Throws NullPointerException, adding nothing, if the measure, level, either member or the
        // filters are null; filters is printed right after the second member, separated by one
        // space.
        events.add(new QueryDescriptionEvent(measureToCompare, levelName, member1, member2, filters, parentVariation));
    }
    
    /**
     * Records that maximum depth was reached.
     */
    public void recordMaxDepthReached() {
        events.add(new MaxDepthReachedEvent());
    }
    
    /**
     * Records a recursive drilldown decision.
     */
    public void recordRecursiveDrilldown(Object memberName, String hierarchyName, String dimensionName) {
        // All three arguments must be non-null or the event constructor throws before the add.
        events.add(new RecursiveDrilldownEvent(memberName, hierarchyName, dimensionName));
    }
    
    /**
     * Records that only one location was found.
     */
    public void recordOnlyOneLocation(Object memberName, String levelName, Object onlyMember) {
        // All arguments must be non-null; onlyMember is printed twice in the resulting message.
        events.add(new OnlyOneLocationEvent(memberName, levelName, onlyMember));
    }
    
    /**
     * Records that minimum absolute contribution threshold was not met.
     */
    public void recordMinAbsoluteContribution(Object memberName, String levelName, double contribution, double threshold) {
        // Both values are printed as given with a percent sign appended, not scaled, so pass them
        // already as percentages: 4.5 renders as 4.500%.
        events.add(new MinAbsoluteContributionEvent(memberName, levelName, contribution, threshold));
    }
    
    /**
     * Records that minimum amplitude variation threshold was not met.
     */
    public void recordMinAmplitudeVariation(double variation, double threshold) {
        events.add(new MinAmplitudeVariationEvent(variation, threshold));
    }
    
    /**
     * Records that no outliers were found.
     */
    public void recordNoOutliersFound() {
        events.add(new NoOutliersFoundEvent());
    }
    
    /**
     * Records that outliers were found.
     */
    public void recordOutliersFound(String levelName, Map<Object, BestOutlier.OutlierParameters> outlierMembers, 
                                   double relativeContribution, double absoluteContribution) {
        // The record keeps the map reference given here, so entries changed before buildMessage
        // show up in the text; both contributions are printed as percentages without scaling.
        events.add(new OutliersFoundEvent(levelName, outlierMembers, relativeContribution, absoluteContribution));
    }
    
    /**
     * Records that a single member level was expanded.
     */
    public void recordSingleMemberLevelExpanded(String levelName, Object memberValue, String hierarchyName, String dimensionName) {
        events.add(new SingleMemberLevelExpandedEvent(levelName, memberValue, hierarchyName, dimensionName));
    }
    
    /**
     * Gets the number of events recorded.
     */
    public int getEventCount() {
        return events.size();
    }
    
    /**
     * Builds a message from all recorded events.
     */
    public String buildMessage() {
        // Builds a fresh string on each call; with no events recorded the result is empty.
        StringBuilder sb = new StringBuilder();
        
        for (DrilldownEvent event : events) {
            appendEventMessage(sb, event);
        }
        
        return sb.toString();
    }
    
    /**
     * The switch has no default: because DrilldownEvent is sealed, the compiler checks that every
     * permitted type has a case, so adding an event type requires a branch here.
     */
    private void appendEventMessage(StringBuilder sb, DrilldownEvent event) {
        switch (event) {
            case StartEvent e -> sb.append("Auto-explain \n");
            
            case QueryDescriptionEvent(var measureToCompare, var levelName, var member1, 
                                     var member2, var filters, var parentVariation) -> sb.append(
                    String.format(
                        "The query compares values of %s at two different locations on %s level, namely %s and %s %s.\n"
                                + "The parent variation is %.3f.\n\n",
                        measureToCompare, levelName, member1, member2, filters, parentVariation
                    )
                );
            
            // No line break is appended, so the next event's text continues on the same line.
            case MaxDepthReachedEvent e -> sb.append("We have reached the maximum depth of exploration");
            
            // The text block ends with a newline, so this yields exactly one line.
            case RecursiveDrilldownEvent(var memberName, var hierarchyName, var dimensionName) -> sb.append(
                    String.format(
                        """
                        I decided to drilldown the member %s of the hierarchy %s from dimension %s further:
                        """,
                        memberName, hierarchyName, dimensionName
                    )
                );
            
            case OnlyOneLocationEvent(var memberName, var levelName, var onlyMember) -> sb.append(
                    String.format(
                        "The identified member %s in the level %s has only a value for location %s.\n"
                                + "I will stop the drilldown as any further drilldown will have the same behavior\n"
                                + "(only a value for %s), therefore it will not bring any additional information.\n\n\n",
                        memberName, levelName, onlyMember, onlyMember
                    )
                );
            
            // Like the max-depth text, this ends without a line break.
            case MinAbsoluteContributionEvent(var memberName, var levelName, var contribution, var threshold) -> sb.append(
                    String.format(
                        "The identified member %s in level %s has an absolute contribution variation of %.3f%% which "
                                + "is lower than the minimal tolerated value %.3f%%.",
                        memberName, levelName, contribution, threshold
                    )
                );
            
            // Like the max-depth text, this ends without a line break.
            case MinAmplitudeVariationEvent(var variation, var threshold) -> sb.append(
                    String.format(
                        "Variation %.3f has an amplitude lower than the minimal tolerated value %.3f.",
                        variation, threshold
                    )
                );
            
            case NoOutliersFoundEvent e -> sb.append("The cube axis do not seem to be sufficient to explain the variation any further.\n \n");
            
            case OutliersFoundEvent(var levelName, var outlierMembers, var relativeContribution, var absoluteContribution) -> {
                // Format outlier members with their measurements
                sb.append(formatOutliersFoundMessage(levelName, outlierMembers, relativeContribution, absoluteContribution));
            }
            
            case SingleMemberLevelExpandedEvent(var levelName, var memberValue, var hierarchyName, var dimensionName) -> sb.append(
                    String.format(
                        "Level %s has a single member (%s) in hierarchy %s from dimension %s, adding the member to location.\n",
                        levelName, memberValue, hierarchyName, dimensionName
                    )
                );
        }
    }
    
    private String formatOutliersFoundMessage(String levelName, Map<Object, BestOutlier.OutlierParameters> outlierMembers, 
                                              double relativeContribution, double absoluteContribution) {
        // Rounds to at most three decimals and drops trailing zeros: 1.23456 becomes 1.235 and 2.5
        // stays 2.5.
        DecimalFormat df = new DecimalFormat("#.###");
        StringBuilder outliersDisplay = new StringBuilder();
        
        // Members appear in the map's iteration order; the comma goes before every entry except
        // the first, so three members give two separators.
        for (var entry : outlierMembers.entrySet()) {
            if (!outliersDisplay.isEmpty()) {
                outliersDisplay.append(", ");
            }
            outliersDisplay.append(entry.getKey())
                    .append(" (marginal variation: ")
                    .append(df.format(entry.getValue().marginalVariation()))
                    .append(")");
        }

        // With an empty map the member list is blank; the two contributions are shown with two
        // decimals, and the text block ends in blank lines that separate it from the next event.
        return String.format(
                """
                The variation of the data seems to be related to particular values on %s level.
                The most significant outliers at this level seem to be %s which are responsible
                for at least  %.2f%% of the parent variation and %.2f%% of the total variation.


                """,
                levelName,
                outliersDisplay,
                relativeContribution,
                absoluteContribution
        );
    }
}
