package com.ixdaro.ai.autoexplain.private_.output;

import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellSet;
import com.ixdaro.activepivot.mdx.impl.private_.utils.impl.PrettyPrinter;
import com.ixdaro.ai.autoexplain.avinternal.measures.AutoExplainUserProperties.AutoExplainConfiguration;
import com.ixdaro.ai.autoexplain.private_.constants.drilldown.AutoExplainDrillDownConstants;
import com.ixdaro.ai.autoexplain.private_.measures.ContributionMeasures;
import com.ixdaro.ai.autoexplain.private_.output.intermediate.AutoExplainPageState;
import com.ixdaro.ai.autoexplain.private_.output.intermediate.CalculatedMember;
import com.ixdaro.ai.autoexplain.private_.output.intermediate.Member;
import com.ixdaro.ai.autoexplain.private_.output.intermediate.TupleFinalMember;
import com.ixdaro.ai.autoexplain.private_.utils.MeasureNameUtils;
import com.ixdaro.ai.autoexplain.private_.utils.QueryRunnerUtils;

import java.io.StringWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Utility for display of the results of auto explain in markdown format, and display in a
 * pivot panel.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class OutputUtils {

  /**
   * Passed as the first property after the plugin key of every ActiveMeasure expression built
   * below.
   */
  public static final String UNDERLYING_MEASURES = "underlyingMeasures";

  /**
   * This method performs the last query to display the contribution of each member in a readable
   * format. It processes all leaf members, displaying their coordinates and their contribution
   * relative to the initial location.
   *
   * @param autoExplainDrillDownConstants the set of readonly items specific to the current drilldown step
   * @param outputs the current status of the output of the detection algorithm
   */
  public static List<String> displayResults(
      AutoExplainDrillDownConstants autoExplainDrillDownConstants, OutputsAutoExplain outputs) {
    List<Object> membersToCompare = autoExplainDrillDownConstants.getMembersToCompare();
    ILevelInfo levelToCompare = autoExplainDrillDownConstants.getLevelToCompare();
    String cubeName = autoExplainDrillDownConstants.getCubeName();
    AutoExplainConfiguration autoExplainConfiguration =
        autoExplainDrillDownConstants.getAutoExplainConfiguration();
    String nameRelativeContributionMeasure =
        MeasureNameUtils.getRelativeContributionMeasureName(cubeName, autoExplainConfiguration);
    String nameAbsoluteContributionMeasure =
        MeasureNameUtils.getAbsoluteContributionMeasureName(cubeName, autoExplainConfiguration);

    // Order the final members to match the drilldown order
    List<Member> finalMembersOrdered =
        orderFinalMembers(autoExplainDrillDownConstants, outputs.getFinalMembers());

    List<String> pivotTablesFinalMembers = new ArrayList<>();

    // Display each final member
    for (Member finalMember : finalMembersOrdered) {
      // A fresh copy for each final member, because the loop below adds coordinates to it and they
      // must not carry over to the next member.
      Member drilldownLocation = autoExplainDrillDownConstants.getInitialLocation().copy();
      // The compared level is pinned to the first member to compare. An empty list makes getFirst
      // throw NoSuchElementException.
      drilldownLocation.replace(levelToCompare.getIdentifier(), membersToCompare.getFirst());

      PrettyPrinter.TablePrinter printer = new PrettyPrinter.TablePrinter();
      List<LevelIdentifier> levelsToDisplay =
          computeLevelsToDisplay(finalMember, levelToCompare, drilldownLocation);

      printHeaders(printer, levelsToDisplay);

      // Row i shows the first i+1 displayed members and the contribution at that cumulative
      // location, so each row drills one level deeper. With levels [Country, City], row 0 holds
      // only the country and row 1 holds the country and the city.
      int currentLevel = 0;
      List<Object> displayedMembers = new ArrayList<>();
      for (LevelIdentifier displayedLevel : levelsToDisplay) {
        Object member = finalMember.get(displayedLevel);
        displayedMembers.add(member);
        drilldownLocation.addLocation(displayedLevel, member);

        int line = currentLevel;
        printer.setTuple(1, line, new String[] {""});

        // Columns past currentLevel stay empty, so each row reads as one step of the path.
        for (int i = 0; i < currentLevel + 1; i++) {
          printer.setValue(new int[] {i, line}, displayedMembers.get(i).toString());
        }
        // One query per displayed level, so a final member with k displayed levels costs k
        // queries.
        ICellSet resultsContributions =
            QueryRunnerUtils.runContributionMeasureQuery(
                autoExplainDrillDownConstants,
                drilldownLocation,
                autoExplainDrillDownConstants.getMeasureToCompare(),
                autoExplainDrillDownConstants.getInitialLocation());

        // The % in the pattern makes DecimalFormat multiply by 100 and prefix a percent sign, so
        // 0.1234 prints as "%12.34". A null cell value makes format throw
        // IllegalArgumentException.
        DecimalFormat df = new DecimalFormat("%#.##");
        printer.setValue(
            new int[] {levelsToDisplay.size(), line},
            df.format(resultsContributions.getCellValue(0, nameRelativeContributionMeasure)));
        printer.setValue(
            new int[] {levelsToDisplay.size() + 1, line},
            df.format(resultsContributions.getCellValue(0, nameAbsoluteContributionMeasure)));

        currentLevel++;
      }

      StringWriter writer = new StringWriter();
      printer.print(writer);
      // Line endings are normalized to "\n" so the output does not depend on the platform
      // separator.
      pivotTablesFinalMembers.add(writer.toString().replace("\r\n", "\n"));
    }

    return pivotTablesFinalMembers;
  }

  /**
   * Keeps the final member's coordinate order and drops levels already fixed in the drilldown
   * location and the compared level, so only drilled levels become columns.
   */
  private static List<LevelIdentifier> computeLevelsToDisplay(
      Member finalMember, ILevelInfo levelToCompare, Member drilldownLocation) {
    return finalMember.coordinates().stream()
        .map(Map.Entry::getKey)
        .filter(
            levelIdentifier ->
                !drilldownLocation.hasExpressedLevel(levelIdentifier)
                    && !levelIdentifier.equals(levelToCompare.getIdentifier()))
        .toList();
  }

  private static void printHeaders(
      PrettyPrinter.TablePrinter printer, List<LevelIdentifier> levelsToDisplay) {
    // headerColumn is declared outside the loop so that afterwards it indexes the first column past the
    // level headers, where the two contribution headers go.
    int headerColumn;
    for (headerColumn = 0; headerColumn < levelsToDisplay.size(); headerColumn++) {
      LevelIdentifier levelIdentifier = levelsToDisplay.get(headerColumn);
      printer.setTuple(0, headerColumn, new String[] {levelIdentifier.getLevelName()});
    }
    printer.setTuple(0, headerColumn, new String[] {"RELATIVE_CONTRIBUTION"});
    printer.setTuple(0, headerColumn + 1, new String[] {"ABSOLUTE_CONTRIBUTION"});
  }

  /**
   * Builds the {@link AutoExplainPageState} with the final members.
   *
   * @param autoExplainDrillDownConstants the set of readonly items specific to the current
   *     drilldown step
   * @param outputsAutoExplain the current status of the output of the detection algorithm
   * @return an instance of {@link AutoExplainPageState}
   */
  public static AutoExplainPageState getAutoExplainPage(
      AutoExplainDrillDownConstants autoExplainDrillDownConstants,
      OutputsAutoExplain outputsAutoExplain) {
    // Unlike displayResults, the final members are not reordered here. The ordering of each
    // hierarchy happens inside getTupleFinalMember.
    String cubeName = autoExplainDrillDownConstants.getCubeName();
    AutoExplainConfiguration autoExplainConfiguration =
        autoExplainDrillDownConstants.getAutoExplainConfiguration();
    List<Member> finalMembersLocation = outputsAutoExplain.getFinalMembers();
    List<TupleFinalMember> listFinalMemberWidget = new ArrayList<>();
    List<CalculatedMember> calculatedMembers =
        getWidgetCalculatedMembers(
            cubeName, autoExplainConfiguration, autoExplainDrillDownConstants.getMeasureToCompare());
    ContributionMeasures measures = getWidgetMeasure(cubeName, autoExplainConfiguration);
    finalMembersLocation.forEach(
        finalMember ->
            listFinalMemberWidget.add(
                getTupleFinalMember(autoExplainDrillDownConstants, finalMember)));
    return new AutoExplainPageState(measures, calculatedMembers, listFinalMemberWidget);
  }

  // Extracts the tuple of members from the final location to put in the pivot table.
  private static TupleFinalMember getTupleFinalMember(
      AutoExplainDrillDownConstants autoExplainDrillDownConstants, Member finalMember) {
    // Only a final member with more coordinates than the identified members plus one gets a member
    // path; otherwise an empty tuple is returned. With 2 identified members, a final member needs
    // at least 4 coordinates.
    if (finalMember.size() > autoExplainDrillDownConstants.getIdentifiedMembers().size() + 1) {
      Map<HierarchyIdentifier, List<Object>> hierarchyIdentifierToMemberPath =
          getHierarchyIdentifierToMemberPath(autoExplainDrillDownConstants, finalMember);
      return formatTupleFinalMember(hierarchyIdentifierToMemberPath);
    } else {
      return new TupleFinalMember();
    }
  }

  /**
   * Formats a map linking hierarchies to their corresponding members into a {@link
   * TupleFinalMember}. This allows retrieving the string path for each hierarchy, suitable for
   * computation based on filters.
   */
  private static TupleFinalMember formatTupleFinalMember(
      Map<HierarchyIdentifier, List<Object>> hierarchyIdentifierToMemberPath) {
    // Hierarchies are added in the iteration order of the given map, which the caller builds in
    // exploration order. Members are converted with toString.
    TupleFinalMember tupleFinalMember = new TupleFinalMember();
    for (Map.Entry<HierarchyIdentifier, List<Object>> entry :
        hierarchyIdentifierToMemberPath.entrySet()) {
      HierarchyIdentifier hierarchyIdentifier = entry.getKey();
      List<String> memberPath = new ArrayList<>();
      entry.getValue().forEach(member -> memberPath.add(member.toString()));
      tupleFinalMember.addMember(hierarchyIdentifier, memberPath.toArray(String[]::new));
    }
    return tupleFinalMember;
  }

  /**
   * Retrieves the hierarchies and members of the final location, ordered consistently with the
   * drill-down path. <br>
   * It outputs a map where each hierarchy maps to the list of members visited in the final location
   * (sorted according to the expansion order).
   */
  private static Map<HierarchyIdentifier, List<Object>> getHierarchyIdentifierToMemberPath(
      AutoExplainDrillDownConstants autoExplainDrillDownConstants, Member finalMember) {
    IActivePivotVersion pivot = autoExplainDrillDownConstants.getPivot();
    LevelIdentifier levelToCompare =
        autoExplainDrillDownConstants.getLevelToCompare().getIdentifier();
    Map<LevelIdentifier, Object> initialLocation =
        autoExplainDrillDownConstants.getInitialLocation().value();

    // Keeps the hierarchies and members of the final location
    Map<HierarchyIdentifier, List<Object>> hierarchyMemberPath = new HashMap<>();
    for (Map.Entry<LevelIdentifier, Object> entry : finalMember.coordinates()) {
      LevelIdentifier levelIdentifier = entry.getKey();
      HierarchyIdentifier hierarchyIdentifier = levelIdentifier.getHierarchy();
      Object levelMember = entry.getValue();

      // Every level of the compared level's hierarchy is left out, not only the compared level
      // itself.
      if (!levelToCompare.getHierarchy().equals(hierarchyIdentifier)) {
        addMemberToMap(hierarchyMemberPath, hierarchyIdentifier, levelMember, pivot);
      }
    }

    // We have to sort each hierarchy members based on the order of drilldown exploration (not
    // necessarily top-down)
    Collection<HierarchyIdentifier> hierarchyOrder = getHierarchyOrder(finalMember, initialLocation);
    Map<HierarchyIdentifier, List<Object>> hierarchyOrderedMemberPath = new LinkedHashMap<>();
    for (HierarchyIdentifier hierarchyIdentifier : hierarchyOrder) {
      if (hierarchyMemberPath.containsKey(hierarchyIdentifier)) {
        hierarchyOrderedMemberPath.put(hierarchyIdentifier, hierarchyMemberPath.get(hierarchyIdentifier));
      }
    }

    return hierarchyOrderedMemberPath;
  }

  // Add the level value to the associated hierarchy member path list
  private static void addMemberToMap(
      Map<HierarchyIdentifier, List<Object>> hierarchyMemberPath,
      HierarchyIdentifier hierarchyIdentifier,
      Object levelMember,
      IActivePivot pivot) {
    if (hierarchyMemberPath.containsKey(hierarchyIdentifier)) {
      hierarchyMemberPath.get(hierarchyIdentifier).add(levelMember);
    } else {
      List<Object> memberPath = new ArrayList<>();
      // The path of a non-slicing hierarchy starts with an "AllMember" marker
      if (!HierarchiesUtil.isSlicing(HierarchiesUtil.getHierarchy(pivot, hierarchyIdentifier))) {
        // The marker fills position 0, the All level of a non-slicing hierarchy, so that path
        // index i lines up with the level at depth i in orderFinalMembers. A slicing hierarchy has
        // no such level and starts directly with its first member.
        memberPath.add("AllMember");
      }
      memberPath.add(levelMember);
      hierarchyMemberPath.put(hierarchyIdentifier, memberPath);
    }
  }

  /**
   * Returns an ordered collection of hierarchy identifiers that were explored during the drill-down
   * process.
   *
   * @param finalMember the final member location
   * @param initialLocation the location where the analysis began
   * @return an ordered collection of all unique hierarchies explored during drill-down
   */
  private static Collection<HierarchyIdentifier> getHierarchyOrder(
      Member finalMember, Map<LevelIdentifier, Object> initialLocation) {
    // A LinkedHashSet keeps the first-seen order of hierarchies and drops repeats when several
    // levels of one hierarchy were drilled.
    Collection<HierarchyIdentifier> result = new LinkedHashSet<>();

    for (Map.Entry<LevelIdentifier, Object> entry : finalMember.coordinates()) {
      // Levels already expressed in the initial location were not explored by the drilldown and do
      // not set the order.
      if (!initialLocation.containsKey(entry.getKey())) {
        result.add(entry.getKey().getHierarchy());
      }
    }

    return result;
  }

  private static ContributionMeasures getWidgetMeasure(
      String cubeName, AutoExplainConfiguration autoExplainConfiguration) {
    String nameRelativeContributionMeasure =
        MeasureNameUtils.getRelativeContributionMeasureName(cubeName, autoExplainConfiguration);
    String nameAbsoluteContributionMeasure =
        MeasureNameUtils.getAbsoluteContributionMeasureName(cubeName, autoExplainConfiguration);
    return new ContributionMeasures(
        nameRelativeContributionMeasure, nameAbsoluteContributionMeasure);
  }

  private static List<CalculatedMember> getWidgetCalculatedMembers(
      String cubeName, AutoExplainConfiguration cubeConfig, String measureToCompare) {
    // The UI names below must match the calculated member names, because the relative and absolute
    // contribution expressions refer to the other measures by these names.
    String nameSiblingMeasure = MeasureNameUtils.getSiblingMeasureName(cubeName, cubeConfig);
    String nameParentMeasure = MeasureNameUtils.getParentMeasureName(cubeName, cubeConfig);
    String nameRelativeContributionMeasure =
        MeasureNameUtils.getRelativeContributionMeasureName(cubeName, cubeConfig);
    String nameAbsoluteContributionMeasure =
        MeasureNameUtils.getAbsoluteContributionMeasureName(cubeName, cubeConfig);
    String nameSiblingMeasureForUi = formatUnderlyingMeasureForUI(nameSiblingMeasure);
    String nameParentMeasureForUi = formatUnderlyingMeasureForUI(nameParentMeasure);
    String measureToCompareForUi = formatUnderlyingMeasureForUI(measureToCompare);
    String nameRelativeContributionMeasureForUi =
        formatUnderlyingMeasureForUI(nameRelativeContributionMeasure);
    String nameAbsoluteContributionMeasureForUi =
        formatUnderlyingMeasureForUI(nameAbsoluteContributionMeasure);
    CalculatedMember siblingMeasureMember =
        new CalculatedMember(
            nameSiblingMeasureForUi,
            createActiveMeasureExpression(
                "MEMBER_FILTERING", UNDERLYING_MEASURES, measureToCompareForUi));

    CalculatedMember parentMeasureMember =
        new CalculatedMember(
            nameParentMeasureForUi,
            createActiveMeasureExpression(
                "PARENT_VALUE", UNDERLYING_MEASURES, measureToCompareForUi));

    CalculatedMember relativeContributionMeasureMember =
        new CalculatedMember(
            nameRelativeContributionMeasureForUi,
            createActiveMeasureExpression(
                "RELATIVE_CONTRIBUTION",
                UNDERLYING_MEASURES,
                measureToCompareForUi,
                nameParentMeasureForUi,
                nameSiblingMeasureForUi));

    CalculatedMember absoluteContributionMeasureMember =
        new CalculatedMember(
            nameAbsoluteContributionMeasureForUi,
            createActiveMeasureExpression(
                "ABSOLUTE_CONTRIBUTION", UNDERLYING_MEASURES, nameRelativeContributionMeasureForUi));

    // Each member comes after the members its expression refers to: sibling and parent first, then
    // relative, then absolute, which uses relative.
    return List.of(
        siblingMeasureMember,
        parentMeasureMember,
        relativeContributionMeasureMember,
        absoluteContributionMeasureMember);
  }

  // Creates a DSL expression for an ActiveMeasure with the given plugin key and properties
  public static String createActiveMeasureExpression(String pluginKey, String... properties) {
    StringBuilder activeMeasureExpression = new StringBuilder();
    // Properties are quoted verbatim, so ("PARENT_VALUE", "underlyingMeasures", "[Measures].[m]")
    // gives ActiveMeasure("PARENT_VALUE", "underlyingMeasures", "[Measures].[m]"). With no
    // properties, only the plugin key is written.
    activeMeasureExpression.append("ActiveMeasure(\"").append(pluginKey).append("\"");
    for (String property : properties) {
      activeMeasureExpression.append(", \"").append(property).append("\"");
    }
    activeMeasureExpression.append(")");
    return activeMeasureExpression.toString();
  }

  // Wraps the measure name into an MDX measure reference for the UI
  private static String formatUnderlyingMeasureForUI(String nameMeasure) {
    return "[Measures].[" + nameMeasure + "]";
  }

  /**
   * Transforms the final member locations into {@link Member} with ordered hierarchy coordinates.
   *
   * <p>For each final location, this method: 1. Identifies its hierarchies ordered by expansion
   * (earliest-expanded first) 2. For each hierarchy, collects its member path, where non-slicing
   * hierarchies start with an "AllMember" marker 3. Maps each member of the path, except the
   * "AllMember" marker, to the level at the same depth in the hierarchy 4. Returns a {@link Member}
   * containing the processed locations
   *
   * @param autoExplainDrillDownConstants the readonly items specific to the current drilldown step
   * @param finalMembers the (unique) final members of the drilldown
   * @return the final members, ordered
   */
  private static List<Member> orderFinalMembers(
      AutoExplainDrillDownConstants autoExplainDrillDownConstants, List<Member> finalMembers) {
    List<Member> orderedFinalMembers = new ArrayList<>();
    for (Member member : finalMembers) {
      Map<HierarchyIdentifier, List<Object>> hierarchyIdentifierToMemberPath =
          getHierarchyIdentifierToMemberPath(autoExplainDrillDownConstants, member);
      // The rebuilt member holds only hierarchies from the path map, inserted in exploration
      // order. displayResults relies on this order for its columns.
      Member orderedMember = new Member();
      for (Map.Entry<HierarchyIdentifier, List<Object>> entry :
          hierarchyIdentifierToMemberPath.entrySet()) {
        IHierarchy hierarchy =
            HierarchiesUtil.getHierarchy(
                autoExplainDrillDownConstants.getPivot(), entry.getKey());
        List<ILevelInfo> levels = hierarchy.getLevels();
        List<Object> memberPath = entry.getValue();
        // Path position i maps to hierarchy level i, which is only right when a hierarchy's
        // coordinates cover its levels contiguously from the top. A path longer than the level
        // list makes get throw IndexOutOfBoundsException.
        for (int i = 0; i < memberPath.size(); i++) {
          if (!memberPath.get(i).equals("AllMember")) {
            // The "AllMember" marker is skipped; any other value is added to the coordinates at
            // the level of the same depth in the hierarchy.
            LevelIdentifier levelIdentifier = levels.get(i).getIdentifier();
            orderedMember.addLocation(levelIdentifier, memberPath.get(i));
          }
        }
      }
      orderedFinalMembers.add(orderedMember);
    }
    return orderedFinalMembers;
  }
}
