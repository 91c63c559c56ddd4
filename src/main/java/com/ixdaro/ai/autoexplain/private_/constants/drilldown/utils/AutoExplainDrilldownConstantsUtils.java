package com.ixdaro.ai.autoexplain.private_.constants.drilldown.utils;

import com.ixdaro.activepivot.core.impl.api.contextvalues.subcube.CubeFilter;
import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotSchema;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.ICatalog;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.ILocationProcedure;
import com.ixdaro.activepivot.core.intf.api.mdx.MdxException;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellSet;
import com.ixdaro.activepivot.core.intf.internal.context.filter.AllFilters;
import com.ixdaro.activepivot.mdx.impl.internal.impl.BasicFilterExecutor;
import com.ixdaro.activepivot.mdx.impl.internal.result.impl.MdxCellSet;
import com.ixdaro.activepivot.mdx.intf.internal.eval.ITuple;
import com.ixdaro.activepivot.mdx.intf.internal.meta.IMdxMember;
import com.ixdaro.activepivot.mdx.intf.internal.result.IMdxCellSetAxis;
import com.ixdaro.activepivot.server.json.api.discovery.CubeDiscovery;
import com.ixdaro.activepivot.server.json.api.discovery.MeasureDiscovery;
import com.ixdaro.ai.autoexplain.avinternal.measures.AutoExplainUserProperties;
import com.ixdaro.ai.autoexplain.private_.constants.drilldown.AutoExplainDrillDownConstants;
import com.ixdaro.ai.autoexplain.private_.output.intermediate.Member;
import com.ixdaro.ai.autoexplain.private_.service.utils.LoggerUtils;
import com.ixdaro.ai.autoexplain.private_.utils.QueryRunnerUtils;
import com.ixdaro.ai.pivot.private_.MemberDiscriminatorResolver;
import com.ixdaro.tech.core.api.filtering.impl.InCondition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;

/** Utility methods for building and enriching {@link AutoExplainDrillDownConstants}. */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class AutoExplainDrilldownConstantsUtils {

  /**
   * The maximum number of locations listed in the message of an error about an unexpected number
   * of locations.
   */
  private static final int MAX_REPORTED_LOCATIONS = 5;

  /**
   * Retrieve the schema containing a given cube.
   *
   * @param manager the active pivot manager
   * @param cubeName the name of the cube to find the associated schema
   * @return the name of the schema containing the cube
   * @throws IllegalArgumentException if the cube exists in more than one schema or in none
   */
  public static String retrieveSchemaNameFromCubeName(
      IActivePivotManager manager, String cubeName) throws IllegalArgumentException {
    // The name stays null until a schema holds the cube. A second schema holding it throws.
    String schemaName = null;

    for (Map.Entry<String, ? extends IActivePivotSchema> entry :
        manager.getSchemas().entrySet()) {
      String name = entry.getKey();
      IActivePivotSchema schema = entry.getValue();
      if (schema.getPivotIds().contains(cubeName)) {
        if (schemaName != null) {
          throw new IllegalArgumentException(cubeName + " belongs to multiple schemas");
        } else {
          schemaName = name;
        }
      }
    }

    if (schemaName == null) {
      throw new IllegalArgumentException(cubeName + " does not belong to any schema");
    }

    return schemaName;
  }

  public static ILevelInfo getLevelInfo(
      IActivePivotVersion pivot, String levelInformationToCompare) {
    // The level is parsed from its description, then looked up in the given pivot version.
    LevelIdentifier levelIdentifier = LevelIdentifier.fromDescription(levelInformationToCompare);

    return HierarchiesUtil.getLevel(pivot, levelIdentifier);
  }

  /**
   * Resolves the given member names to their actual values.
   *
   * <p>The names are resolved under the ancestor path made of the members that {@code
   * identifiedMembers} holds for the levels above {@code levelInfo}.
   *
   * @param members the names of the members to resolve
   * @param levelInfo the level they belong to
   * @param pivot the active pivot
   * @param identifiedMembers the identified locations, from which the members of the levels above
   *     {@code levelInfo} are read
   * @return the resolved members
   */
  public static List<Object> formatMembers(
      List<String> members,
      ILevelInfo levelInfo,
      IActivePivotVersion pivot,
      Member identifiedMembers) {
    IHierarchy hierarchy = HierarchiesUtil.getHierarchy(pivot, levelInfo.getHierarchyInfo());
    List<ILevelInfo> levelInfos = hierarchy.getLevels();
    // The path holds one entry per level above levelInfo, ALL level included. For ordinal 2 it
    // holds the members of levels 0 and 1.
    Object[] ancestorPath = new Object[levelInfo.getOrdinal()];
    for (int levelOrdinal = 0; levelOrdinal < ancestorPath.length; levelOrdinal++) {
      ancestorPath[levelOrdinal] = identifiedMembers.get(levelInfos.get(levelOrdinal).getIdentifier());
    }
    return MemberDiscriminatorResolver.resolveUnder(hierarchy, levelInfo, ancestorPath, members);
  }

  /**
   * Updates {@code levelOrdinalToStart} following the level occupied by {@code levelInfo}. Either
   *
   * <ul>
   *   <li>the level is the {@code ALL} level: the starting index is incremented by one, or
   *   <li>the level is already expressed in {@code identifiedMembers}: the starting index is just
   *       below it, or
   *   <li>the level is {@code levelToCompare}: the starting index is {@code levels.size()}.
   * </ul>
   *
   * Otherwise the starting index is left unchanged.
   *
   * @param levelOrdinalToStart initial starting index
   * @param levelInfo the level info about the group levels declared
   * @param identifiedMembers {@link Member} containing information about the group levels
   *     already "identified"
   * @param levelToCompare the levelInfo about the level to be compared
   * @param levels a list representing the levels at a specific drilldown step within a specific
   *     hierarchy
   * @return new computed starting index
   */
  public static int getLevelOrdinalToStart(
      int levelOrdinalToStart,
      ILevelInfo levelInfo,
      Member identifiedMembers,
      ILevelInfo levelToCompare,
      List<ILevelInfo> levels) {
    // The checks are tried in order and the first match decides. An ALL level always just adds
    // one, even when it is the level to compare.
    if (levelInfo.getClassificationType() == ILevelInfo.ClassificationType.ALL) {
      levelOrdinalToStart = levelOrdinalToStart + 1;
    } else if (identifiedMembers.hasExpressedLevel(levelInfo.getIdentifier())) {
      // The start moves to the level just below the expressed one. It does not add to the value
      // passed in.
      levelOrdinalToStart = levelInfo.getOrdinal() + 1;
    } else if (levelInfo.equals(levelToCompare)) {
      levelOrdinalToStart = levels.size();
    }
    return levelOrdinalToStart;
  }

  /**
   * Resolves the given member declarations into a {@link Member}, with respect to the level to
   * compare, and completes it with the default members of the hierarchies expressing nothing.
   *
   * @param pivot the active pivot
   * @param levelToCompare the level to compare
   * @param identifiedMembersInformation the declarations of the identified members
   * @return the {@link Member} identifying the declared members
   */
  public static Member getIdentifiedMember(
      IActivePivotVersion pivot,
      ILevelInfo levelToCompare,
      List<String> identifiedMembersInformation) {
    // Defaults are filled in after parsing, so only hierarchies that express no level and do not
    // hold the level to compare get their default member.
    Member member = parseMemberInformation(pivot, levelToCompare, identifiedMembersInformation);
    completeMemberWithDefaultMembers(pivot, member, levelToCompare);
    return member;
  }

  private static Member parseMemberInformation(
      IActivePivotVersion pivot,
      ILevelInfo levelToCompare,
      List<String> identifiedMembersInformation) {
    Map<HierarchyIdentifier, Map<LevelIdentifier, String>> memberNamesByHierarchy =
        groupMemberNamesByHierarchy(pivot, levelToCompare, identifiedMembersInformation);
    // This is a sequential stream, so the combiner is never called. The accumulator fills and
    // returns the same Member every time. Hierarchies come out in HashMap order, but each one
    // writes only its own levels.
    return memberNamesByHierarchy.entrySet().stream()
        .reduce(
            new Member(),
            (identifiedMembers, declarationsOfOneHierarchy) ->
                resolveBranch(
                    HierarchiesUtil.getHierarchy(pivot, declarationsOfOneHierarchy.getKey()),
                    declarationsOfOneHierarchy.getValue(),
                    levelToCompare,
                    identifiedMembers),
            (leftLocation, member) -> leftLocation);
  }

  private static Map<HierarchyIdentifier, Map<LevelIdentifier, String>>
      groupMemberNamesByHierarchy(
          IActivePivotVersion pivot,
          ILevelInfo levelToCompare,
          List<String> identifiedMembersInformation) {
    Map<HierarchyIdentifier, Map<LevelIdentifier, String>> memberNamesByHierarchy = new HashMap<>();
    // The hierarchy of the level to compare is seeded even with no declarations. That way
    // resolveBranch always runs for it, and every non-ALL level above the level to compare must be
    // declared.
    memberNamesByHierarchy.put(
        levelToCompare.getHierarchyInfo().getIdentifier(), new HashMap<>());

    for (String identifiedMemberInfo : identifiedMembersInformation) {
      IdentifiedMemberDeclaration identifiedMemberDeclaration =
          IdentifiedMemberDeclaration.parse(identifiedMemberInfo);
      ILevelInfo levelInfo =
          getLevelInfo(pivot, identifiedMemberDeclaration.toLevelDescription());
      Map<LevelIdentifier, String> memberNamesOfHierarchy =
          memberNamesByHierarchy.computeIfAbsent(
              levelInfo.getHierarchyInfo().getIdentifier(), identifier -> new HashMap<>());
      // If the same level is declared more than once, the last declaration wins.
      memberNamesOfHierarchy.put(levelInfo.getIdentifier(), identifiedMemberDeclaration.memberName());
    }
    return memberNamesByHierarchy;
  }

  /**
   * Resolves the member names of the levels of a hierarchy into discriminators and adds the
   * expressed ones to {@code identifiedMembers}.
   */
  private static Member resolveBranch(
      IHierarchy hierarchy,
      Map<LevelIdentifier, String> memberNamesByLevel,
      ILevelInfo levelToCompare,
      Member identifiedMembers) {
    List<ILevelInfo> levelInfos = hierarchy.getLevels();
    String[] namePath = buildNamePath(levelInfos, memberNamesByLevel, levelToCompare);

    Object[] discriminatorPath = MemberDiscriminatorResolver.resolvePath(hierarchy, namePath);
    for (ILevelInfo levelInfo : levelInfos) {
      // Only named levels are added. The level to compare, when it has no name, stays out of the
      // identified members.
      if (namePath[levelInfo.getOrdinal()] != null) {
        identifiedMembers.addLocation(
            levelInfo.getIdentifier(), discriminatorPath[levelInfo.getOrdinal()]);
      }
    }
    return identifiedMembers;
  }

  /**
   * Builds the name path of the levels of a hierarchy, throwing when a non-ALL level is left out
   * above an expressed one or above the level to compare.
   */
  private static String[] buildNamePath(
      List<ILevelInfo> levelInfos,
      Map<LevelIdentifier, String> memberNamesByLevel,
      ILevelInfo levelToCompare) {
    String[] namePath = new String[levelInfos.size()];
    List<String> levelsLeftOut = new ArrayList<>();
    for (ILevelInfo levelInfo : levelInfos) {
      String memberName = memberNamesByLevel.get(levelInfo.getIdentifier());
      // A level with no name is skipped, unless it is the level to compare. Only non-ALL levels
      // count as left out, so an undeclared ALL level never causes an error.
      if (memberName == null && !levelInfo.equals(levelToCompare)) {
        if (levelInfo.getClassificationType() != ILevelInfo.ClassificationType.ALL) {
          levelsLeftOut.add(levelInfo.getIdentifier().toDescription());
        }
        continue;
      }
      // A gap above a named level, or above the level to compare, is rejected. With levels ALL,
      // Year, Month, declaring only Month throws and lists Year.
      if (!levelsLeftOut.isEmpty()) {
        throw new IllegalArgumentException(
            "The starting location expresses no member for the level(s) %s, above the level %s it does express. Every level above an expressed one must be expressed too, otherwise"
                .formatted(levelsLeftOut, levelInfo.getIdentifier().toDescription())
                + " the starting location spreads over all the members of the levels left out instead of pinning a single point.");
      }
      namePath[levelInfo.getOrdinal()] = memberName;
    }
    return namePath;
  }

  /**
   * For each hierarchy but the first one, when none of its levels is expressed in {@code member}
   * and none of them is the level to compare, adds its default member and the ancestors of that
   * member down to its first non-ALL level.
   */
  private static void completeMemberWithDefaultMembers(
      IActivePivotVersion pivot, Member member, ILevelInfo levelToCompare) {
    for (IHierarchy hierarchy :
        pivot.getHierarchies().subList(1, pivot.getHierarchies().size())) {
      List<ILevelInfo> levels = hierarchy.getLevels();
      // This picks the first non-ALL level: index 1 when the hierarchy has an ALL member, index 0
      // otherwise.
      ILevelInfo firstLevel = levels.get(HierarchiesUtil.isAllMember(hierarchy) ? 1 : 0);
      if (!member.hasExpressedLevel(firstLevel.getIdentifier())) {
        boolean hasAnyLevelExpressed =
            levels.stream()
                .anyMatch(
                    level ->
                        member.hasExpressedLevel(level.getIdentifier())
                            || level.equals(levelToCompare));
        if (!hasAnyLevelExpressed) {
          IAxisMember currentMember = (IAxisMember) hierarchy.getDefaultMember();
          // This walks up from the default member and adds each level from the deepest one up to
          // the first non-ALL level. It stops when it reaches the ALL level or runs out of
          // parents.
          while (currentMember != null
              && currentMember.getLevelOrdinal() >= firstLevel.getOrdinal()) {
            member.addLocation(
                currentMember.getLevelIdentifier(), currentMember.getDiscriminator());
            currentMember = currentMember.getParent();
          }
        }
      }
    }
  }

  /**
   * Returns the cube config for the given cube from the properties.
   *
   * @param autoExplainUserProperties the auto-explain user properties
   * @param cubeName the name of the cube
   * @return the cube config for the given cube name
   */
  public static AutoExplainUserProperties.CubeConfig getCubeConfig(
      AutoExplainUserProperties autoExplainUserProperties, String cubeName) {
    AutoExplainUserProperties.CubeConfig config;
    List<AutoExplainUserProperties.CubeConfig> cubeConfigs =
        autoExplainUserProperties.getCubeConfigs();
    // A null list, or a cube that has no entry, both give a default config. When several entries
    // match, the first one wins.
    if (cubeConfigs != null) {
      config =
          cubeConfigs.stream()
              .filter(c -> c.getCubeName().equals(cubeName))
              .findFirst()
              .orElseGet(AutoExplainUserProperties.CubeConfig::new);
    } else {
      config = new AutoExplainUserProperties.CubeConfig();
    }
    return config;
  }

  /**
   * Computes the original cube filters to apply during the drill-down analysis. It first extracts
   * the filters of the given MDX, falling back to an empty filter when the MDX cannot be executed.
   * It then intersects them with a cube filter only fetching the compared members, and with the
   * given context filter if any.
   *
   * @param mdxFilters the MDX query
   * @param manager the active pivot manager
   * @param cubeName the cube name
   * @param levelToCompare the level used for the comparison
   * @param membersToCompare the members to compare
   * @param initialLocation the initial location
   * @param cubeFilterContextValue the cube filter to apply to the query
   * @return the computed cube filter
   */
  public static ICubeFilter computeOriginalCubeFilters(
      String mdxFilters,
      IActivePivotManager manager,
      String cubeName,
      ILevelInfo levelToCompare,
      List<Object> membersToCompare,
          Member initialLocation,
      @Nullable ICubeFilter cubeFilterContextValue) {
    // This call must run first. It adds the slicer members of the MDX to initialLocation, and
    // buildComparisonFilter then reads the member path from that location.
    ICubeFilter cubeFilter =
        extractCubeFilterFromMdx(mdxFilters, manager, cubeName, levelToCompare, initialLocation);
    ICubeFilter comparisonFilter =
        buildComparisonFilter(manager, cubeName, levelToCompare, membersToCompare, initialLocation);
    // The comparison filter narrows the MDX filter. The context filter, when there is one, narrows
    // the result last.
    ICubeFilter analysisFilter = cubeFilter.edit().intersect(comparisonFilter).build();
    if (cubeFilterContextValue == null) {
      return analysisFilter;
    } else {
      return analysisFilter.intersect(cubeFilterContextValue);
    }
  }

  public static double computeVariationForInitialMeasure(
      AutoExplainDrillDownConstants autoExplainDrillDownConstants) {

    List<Object> membersToCompare = autoExplainDrillDownConstants.getMembersToCompare();
    ILevelInfo levelToCompare = autoExplainDrillDownConstants.getLevelToCompare();
    String measureToCompare = autoExplainDrillDownConstants.getMeasureToCompare();
    Member location = autoExplainDrillDownConstants.getInitialLocation();

    // The variation is defined only between exactly two members. Any other count is rejected
    // before a query runs.
    if (membersToCompare.size() != 2) {
      LoggerUtils.LOGGER_AUTOEXPLAIN.debug(
          "You need to declare exactly two members to compare.");
      throw new IllegalArgumentException("You need to declare exactly two members to compare.");
    }

    Map<Object, Double> resultsInitialLocation = new HashMap<>();

    LoggerUtils.LOGGER_AUTOEXPLAIN.atDebug().log(
        () ->
            "Computing initial variation for measure "
                + measureToCompare
                + " at location "
                + location);
    ICellSet queryValue =
        QueryRunnerUtils.runPublishedMeasuresQuery(
            autoExplainDrillDownConstants, location, measureToCompare);

    LoggerUtils.LOGGER_AUTOEXPLAIN.atDebug().log(
        () ->
            "Initial query result: " + queryValue);

    // Exactly one location per compared member is expected. Any other count fails before
    // coordinates are read.
    if (queryValue.getLocationCount() != 2) {
      throw comparedMembersWithoutValue(
          queryValue, measureToCompare, membersToCompare, levelToCompare, location);
    }

    // The cellset coordinates leave out the first hierarchy, so a hierarchy's ordinal is shifted
    // down by one: ordinal 3 reads hierarchy index 2. The level index is the level ordinal
    // unchanged.
    int hierarchyIndex = levelToCompare.getHierarchyInfo().getOrdinal() - 1;
    int levelIndex = levelToCompare.getOrdinal();

    for (int i = 0; i < membersToCompare.size(); i++) {
      Object iMember = queryValue.getCoordinate(i, hierarchyIndex, levelIndex);
      // Values are keyed by the member read from the cellset, not by query order. If two locations
      // share a member, the second overwrites the first, and then one of the lookups below returns
      // null.
      resultsInitialLocation.put(iMember, ((Number) queryValue.getCellValue(i, measureToCompare)).doubleValue());
    }

    Double firstValue = resultsInitialLocation.get(membersToCompare.getFirst());
    Double secondValue = resultsInitialLocation.get(membersToCompare.get(1));
    if (firstValue == null || secondValue == null) {
      throw comparedMembersWithoutValue(
          queryValue, measureToCompare, membersToCompare, levelToCompare, location);
    }
    // The result is the second member minus the first. For values 10 and 15 it is 5, and a drop
    // gives a negative result.
    return (secondValue - firstValue);
  }

  /**
   * Builds the {@link IllegalArgumentException} to throw after the query at the starting location
   * did not return one value for each compared member. Enriches the message with the observed
   * locations and a clue about the probable cause.
   */
  private static IllegalArgumentException comparedMembersWithoutValue(
      ICellSet queryValue,
      String measureToCompare,
      List<Object> membersToCompare,
      ILevelInfo levelToCompare,
      Member location) {
    int locationCount = queryValue.getLocationCount();
    // More than two locations means the starting state does not pin a single point on the other
    // levels.
    if (locationCount > 2) {
      return new IllegalArgumentException(
          "Expecting two points from the starting state at the level %s but got %s%s."
              .formatted(
                  levelToCompare.getDetails(),
                  sampleLocations(queryValue),
                  locationCount > MAX_REPORTED_LOCATIONS ? " and more..." : ""));
    }
    int hierarchyIndex = levelToCompare.getHierarchyInfo().getOrdinal() - 1;
    int levelIndex = levelToCompare.getOrdinal();
    List<Object> membersWithValue = new ArrayList<>(locationCount);
    for (int i = 0; i < locationCount; i++) {
      membersWithValue.add(queryValue.getCoordinate(i, hierarchyIndex, levelIndex));
    }
    List<Object> membersWithoutValue =
        membersToCompare.stream().filter(member -> !membersWithValue.contains(member)).toList();
    // Every compared member has a location, yet the values did not line up. This happens for
    // example when both compared members are the same member.
    if (membersWithoutValue.isEmpty()) {
      return new IllegalArgumentException(
          "Expecting two distinct points from the starting state at the level %s but got %s."
              .formatted(levelToCompare.getDetails(), sampleLocations(queryValue)));
    }
    return new IllegalArgumentException(
        "No value of the measure %s was found for the member(s) %s of the level %s at the starting location %s. They either do not exist at that location or are denied by the current filters."
                .formatted(
                    measureToCompare,
                    membersWithoutValue,
                    levelToCompare.getDetails(),
                    describeLocation(location))
            + " "
            + (membersWithValue.isEmpty()
                ? "None of the compared members holds a value there, which usually means"
                    + " that the rest of the starting location above is itself empty."
                : "The member(s) %s do hold a value at that location.".formatted(membersWithValue)));
  }

  /**
   * Samples at most {@link #MAX_REPORTED_LOCATIONS} locations of the given cellset, reading nothing
   * it does not need.
   */
  private static List<ILocation> sampleLocations(ICellSet queryValue) {
    List<ILocation> sampledLocations = new ArrayList<>(MAX_REPORTED_LOCATIONS);
    queryValue.forEachLocation(
        (ILocationProcedure)
            (sampledLocation, i) -> {
              sampledLocations.add(sampledLocation);
              // Returning false stops the iteration, so at most MAX_REPORTED_LOCATIONS locations
              // are read.
              return sampledLocations.size() < MAX_REPORTED_LOCATIONS;
            });
    return sampledLocations;
  }

  private static String describeLocation(Member location) {
    return location.coordinates().stream()
        .map(coordinate -> coordinate.getKey().toDescription() + "=" + coordinate.getValue())
        .collect(Collectors.joining(", ", "{", "}"));
  }

  private static ICubeFilter extractCubeFilterFromMdx(
      String mdxFilters,
      IActivePivotManager manager,
      String cubeName,
      ILevelInfo levelToCompare,
      Member initialLocation) {
    BasicFilterExecutor executor =
        new BasicFilterExecutor(retrieveCatalog(manager, cubeName), mdxFilters);
    try {
      executor.execute();
      MdxCellSet cellSet = executor.getResult();
      extractSlicerAxisMembers(cellSet, levelToCompare, initialLocation);
      return cellSet.getFilters().getSecurityAndFilter();
    } catch (MdxException e) {
      return new CubeFilter();
    }
  }

  private static void extractSlicerAxisMembers(
      MdxCellSet cellSet, ILevelInfo levelToCompare, Member initialLocation) {
    if (cellSet.getSlicerAxis() != null) {
      IMdxCellSetAxis.IMdxCellSetAxisIterator iterator = cellSet.getSlicerAxis().iterator();
      while (iterator.hasNext()) {
        ITuple slicerMember = iterator.next();
        for (int i = 0; i < slicerMember.getHierarchyCount(); i++) {
          IMdxMember member = slicerMember.getMember(i);
          ILevelInfo levelInfo = member.getLevel().getLevelInfo();
          if (shouldIncludeMember(levelInfo, levelToCompare)) {
            addSlicerAxisToInitialLocation(initialLocation, member);
          }
        }
      }
    }
  }

  /**
   * Adds the given slicer member and its ancestors, up to the classification type ALL, to the
   * initial location, from the topmost ancestor down to the member.
   *
   * @param initialLocation the initial analysis point
   * @param member the MDX IMdxMember used to rebuild the context
   */
  private static void addSlicerAxisToInitialLocation(
      Member initialLocation, IMdxMember member) {
    ILevelInfo levelInfo = member.getLevel().getLevelInfo();
    IMdxMember currentAnalysisMember = member;
    Map<LevelIdentifier, Object> orderedReverseFromAnalysedMemberToAll =
        new LinkedHashMap<>();
    // This collects the member and its ancestors from the member upward. It stops at the ALL
    // level, or at a member with no parent.
    while (levelInfo.getClassificationType() != ILevelInfo.ClassificationType.ALL) {
      orderedReverseFromAnalysedMemberToAll.put(
          levelInfo.getIdentifier(), currentAnalysisMember.getDiscriminator());
      if (currentAnalysisMember.getParent() != null) {
        currentAnalysisMember = currentAnalysisMember.getParent();
      } else {
        break;
      }
      levelInfo = currentAnalysisMember.getLevel().getLevelInfo();
    }
    List<LevelIdentifier> reverseOrderedKeys =
        new ArrayList<>(orderedReverseFromAnalysedMemberToAll.keySet());
    // The levels are added in reverse order, from the topmost ancestor down to the slicer member.
    for (LevelIdentifier levelIdentifier : reverseOrderedKeys.reversed()) {
      initialLocation.addLocation(
          levelIdentifier, orderedReverseFromAnalysedMemberToAll.get(levelIdentifier));
    }
  }

  private static boolean shouldIncludeMember(
      ILevelInfo levelInfo, ILevelInfo levelToCompare) {
    // The level to compare is left out because its members come from membersToCompare through the
    // InCondition. ALL levels carry no point to pin.
    return !levelInfo.equals(levelToCompare)
        && levelInfo.getClassificationType() != ILevelInfo.ClassificationType.ALL;
  }

  private static ICubeFilter buildComparisonFilter(
      IActivePivotManager manager,
      String cubeName,
      ILevelInfo levelToCompare,
      List<Object> membersToCompare,
      Member initialLocation) {
    IHierarchyInfo hierarchyInfo = levelToCompare.getHierarchyInfo();
    IHierarchy hierarchy =
        HierarchiesUtil.getHierarchy(
            manager.getActivePivot(cubeName).getHead(), hierarchyInfo.getIdentifier());
    List<Object> memberPath =
        buildMemberPath(hierarchy, levelToCompare, initialLocation, membersToCompare);
    return new CubeFilter()
        .edit()
        .includeMembersWithConditions(hierarchyInfo.getIdentifier(), memberPath)
        .build();
  }

  private static List<Object> buildMemberPath(
      IHierarchy hierarchy,
      ILevelInfo levelToCompare,
      Member initialLocation,
      List<Object> membersToCompare) {
    List<Object> memberPath = new ArrayList<>();
    List<ILevelInfo> levels = hierarchy.getLevels();

    int targetLevelIndex = levelToCompare.getOrdinal();
    // The path holds one entry for every level above the level to compare. ALL levels take the
    // default member's name, and the other levels take the member found in the initial location.
    for (int i = 0; i < targetLevelIndex; i++) {
      ILevelInfo currentLevel = levels.get(i);
      Object memberValue = getMemberValueForLevel(hierarchy, currentLevel, initialLocation);
      memberPath.add(memberValue);
    }
    // At the compared level, the filter accepts any of the compared members.
    memberPath.add(new InCondition(membersToCompare));
    return memberPath;
  }

  private static Object getMemberValueForLevel(
      IHierarchy hierarchy, ILevelInfo levelInfo, Member initialLocation) {
    if (levelInfo.getClassificationType() == ILevelInfo.ClassificationType.ALL) {
      return hierarchy.getDefaultMember().getName();
    }
    return initialLocation.get(levelInfo.getIdentifier());
  }

  private static ICatalog retrieveCatalog(IActivePivotManager manager, String cubeName) {
    // If several catalogs hold the cube, the first one found is used.
    return manager.getCatalogs().values().stream()
        .filter(catalog -> catalog.getActivePivots().stream().anyMatch(cube -> cube.equals(cubeName)))
        .findFirst()
        .orElseThrow(
            () -> new IllegalArgumentException("No catalog found for cube: " + cubeName));
  }

  public static void checkExistingMeasureToCompare(
      CubeDiscovery cubeDiscovery, String measureToCompare) {
    // The measure name must match exactly, case included.
    if (!cubeDiscovery.getMeasures().stream()
        .map(MeasureDiscovery::getName)
        .toList()
        .contains(measureToCompare)) {
      throw new IllegalArgumentException(
          "The measure to compare '" + measureToCompare + "' does not exist in the cube.");
    }
  }

  public static IMultiVersionActivePivot retrieveMultiVersionActivePivot(IActivePivotManager manager, String cubeName) {
    return manager.getActivePivots().keySet().stream()
        .map(manager::getActivePivot)
        .filter(ap -> AllFilters.isAccessGranted(ap.getContext()))
        .filter(ap -> ap.getId().equals(cubeName))
        .findFirst()
        .orElseThrow(
            () -> new IllegalArgumentException("No active pivot found for cube: " + cubeName));
  }
}
