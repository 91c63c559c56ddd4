package com.ixdaro.ai.chat.private_.toolbox.utils;

import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.mdx.impl.internal.eval.impl.Members;
import com.ixdaro.activepivot.mdx.impl.internal.meta.impl.MdxCube;
import com.ixdaro.activepivot.mdx.intf.internal.meta.IMdxMember;
import com.ixdaro.ai.autoexplain.private_.constants.drilldown.utils.IdentifiedMemberDeclaration;
import com.ixdaro.ai.autoexplain.private_.rest.JsonAutoExplainParameters;
import com.ixdaro.ai.chat.private_.components.Level;
import com.ixdaro.ai.chat.private_.components.Measure;
import com.ixdaro.ai.chat.private_.components.Member;
import com.ixdaro.ai.chat.private_.service.utils.LoggerUtils;
import com.ixdaro.ai.chat.private_.toolbox.AutoExplainToolRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import lombok.experimental.UtilityClass;

/**
 * Utils for auto-explain processes.
 */
@UtilityClass
public class AutoExplainUtils {

  /**
   * Convert the provided {@code AutoExplainRequest} object to a {@code JsonAutoExplainParameters} object, in case of a
   * call to the front page or to the endpoint.
   *
   * @param autoExplainToolRequest The request to convert.
   * @param uiPage                 Whether the request is for the ui page or the endpoint.
   * @return A converted object.
   */
  public static JsonAutoExplainParameters toJsonParameters(
      final AutoExplainToolRequest autoExplainToolRequest,
      final boolean uiPage
  ) {
    // Each member becomes "name@level description", the form that toIdentifiedMember parses back.
    final var identifiedMembersInformation =
        getIdentifiedMembersInformation(autoExplainToolRequest.identifiedMembers());
    // Arguments are positional. The two booleans are always opposite, !uiPage then uiPage, and
    // each trailing null leaves that parameter unset.
    return new JsonAutoExplainParameters(
        autoExplainToolRequest.cubeName(),
        autoExplainToolRequest.measureToCompare().getName(),
        autoExplainToolRequest.membersToCompare(),
        autoExplainToolRequest.levelToCompare().toLevelIdentifier().toDescription(),
        identifiedMembersInformation,
        null,
        autoExplainToolRequest.mdxFilterQuery(),
        autoExplainToolRequest.contextValues(),
        !uiPage,
        uiPage,
        autoExplainToolRequest.contributionTables(),
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null
    );
  }

  /**
   * Convert the given {@code JsonAutoExplainParameters} object into an {@code AutoExplainToolRequest} object.
   *
   * @param jsonAutoExplainParameters The object to convert.
   * @return A converted object.
   */
  public static AutoExplainToolRequest toToolRequest(
      final JsonAutoExplainParameters jsonAutoExplainParameters
  ) {
    // Only the name is set on the measure; every other Measure field keeps its default.
    final var measureToCompare = new Measure();
    measureToCompare.setName(jsonAutoExplainParameters.measureToCompare());
    // Only the level description survives the round trip, so the second argument is left empty, as
    // in toIdentifiedMember.
    final var levelToCompare =
        Level.create(
            LevelIdentifier.fromDescription(jsonAutoExplainParameters.levelInformationToCompare()),
            ""
        );
    final var identifiedMembersInformation = jsonAutoExplainParameters.identifiedMembersInformation();
    // Missing identified members become an empty list, so the request never carries null here.
    final var identifiedMembers =
        identifiedMembersInformation == null
        ? List.<Member>of()
        : identifiedMembersInformation.stream()
            .map(AutoExplainUtils::toIdentifiedMember)
            .toList();

    return new AutoExplainToolRequest(
        jsonAutoExplainParameters.cubeName(),
        measureToCompare,
        jsonAutoExplainParameters.membersToCompare(),
        levelToCompare,
        identifiedMembers,
        jsonAutoExplainParameters.mdxFilters(),
        jsonAutoExplainParameters.contributionTables(),
        jsonAutoExplainParameters.context()
    );
  }

  /**
   * Build a {@link Member} from an identifier as phrased by an LLM call or a rest parameter. The member name must be
   * followed by a '@' and its level. For example, given a level named ProductCategory and with a product member to
   * identify named Shoe, then the LLM should write it as "Shoe@Product.Category".
   *
   * @param identifiedMemberInformation The identifier to parse.
   * @return The corresponding {@link Member}.
   */
  private static Member toIdentifiedMember(final String identifiedMemberInformation) {
    final var identifiedMemberDeclaration =
        IdentifiedMemberDeclaration.parse(identifiedMemberInformation);
    // The name path holds only the member's own name, not its ancestors.
    return Member.create(
        Level.create(identifiedMemberDeclaration.toLevelIdentifier(), ""),
        new String[]{identifiedMemberDeclaration.memberName()}
    );
  }

  /**
   * Get the name of the members to compare.
   *
   * @param membersToCompare The members to compare.
   * @return The corresponding member names.
   */
  public static List<String> getMemberNamesToCompare(
      final List<Member> membersToCompare
  ) {
    return membersToCompare.stream()
        .map(Member::getMemberName)
        .toList();
  }

  /**
   * Get the ancestors per level of the members identified by the given information.
   *
   * @param pivot                      The pivot.
   * @param identifiedMemberInformation The identified members.
   * @return The ancestors per level of the identified members.
   */
  public static List<Member> getIdentifiedMembersPerLevel(
      final IActivePivot pivot,
      final List<Member> identifiedMemberInformation
  ) {
    // A null list gives an empty result instead of failing.
    if (identifiedMemberInformation != null) {
      // LinkedHashMap keeps levels in the order first seen: for each member, from its top level
      // down to its own level.
      final Map<LevelIdentifier, Member> identifiedMemberPerLevel = new LinkedHashMap<>();
      addMembersPerLevel(pivot, identifiedMemberPerLevel, identifiedMemberInformation);
      return List.copyOf(identifiedMemberPerLevel.values());
    } else {
      return List.of();
    }
  }

  /**
   * Get the ancestors per level of the members identified by the given information and the identified ancestors of the
   * members to compare.<br/>
   * For example, if the members to compare are Fashion and Jewelry, and a given manager is identified, then that
   * manager (per level of its ancestors) but also the Category level ancestors (Fashion and Jewelry) will be included.
   *
   * @param pivot                      The pivot.
   * @param identifiedMemberInformation The identified members.
   * @param membersToCompare           The members to compare.
   * @param levelToCompare             The level at which members are compared.
   * @return The ancestors per level of the identified members .
   */
  public static List<Member> getIdentifiedMembersPerLevel(
      final IActivePivot pivot,
      final List<Member> identifiedMemberInformation,
      final List<Member> membersToCompare,
      final Level levelToCompare
  ) {
    // Unlike the two-argument overload, identifiedMemberInformation must not be null here.
    final Map<LevelIdentifier, Member> identifiedMemberPerLevel = new LinkedHashMap<>();

    // Identified members go in first, so a clash with an ancestor of a member to compare is
    // reported with the identified member named first.
    addMembersPerLevel(pivot, identifiedMemberPerLevel, identifiedMemberInformation);
    // Each compared member is placed at the level to compare and only its ancestors are kept. Its
    // own level never enters the map, so several members to compare can coexist.
    final var ancestorsOfMembersToCompare =
        membersToCompare
            .stream()
            .flatMap(
                memberToCompare ->
                    getAncestorsPerLevel(
                        pivot,
                        Member.create(levelToCompare, memberToCompare.getNamePath())
                    ).stream()
            )
            .toList();
    // Two members to compare whose ancestors differ on one level make addMemberOfLevel throw.
    addMembersPerLevel(pivot, identifiedMemberPerLevel, ancestorsOfMembersToCompare);
    return List.copyOf(identifiedMemberPerLevel.values());
  }

  /**
   * Add to the given map the parent members per level of the given members of a given level.<br/>
   * If another member was already added for a given level, an exception is thrown.
   *
   * @param pivot                     The pivot.
   * @param identifiedMemberPerLevel The map from level to parent member for a level.
   * @param members                  The members to identify.
   */
  private static void addMembersPerLevel(
      final IActivePivot pivot,
      final Map<LevelIdentifier, Member> identifiedMemberPerLevel,
      final List<Member> members
  ) {
    members.forEach(
        member ->
            getMembersPerLevel(pivot, member)
                .forEach(
                    memberOfLevel ->
                        addMemberOfLevel(identifiedMemberPerLevel, memberOfLevel)
                )
    );
  }

  /**
   * Add the Member of Level `memberOfLevel` in the map if corresponds to a new Level. Otherwise, throw an Exception if
   * another member was already declared for this Level.
   *
   * @param identifiedMemberPerLevel Set of Member for each level.
   * @param memberOfLevel            the Member to add.
   */
  private static void addMemberOfLevel(
      final Map<LevelIdentifier, Member> identifiedMemberPerLevel,
      final Member memberOfLevel
  ) {
    final var levelIdentifier = memberOfLevel.getLevel().toLevelIdentifier();
    // putIfAbsent keeps the first member seen for a level. A later member with the same name is
    // ignored silently.
    final var alreadyIdentifiedMember =
        identifiedMemberPerLevel.putIfAbsent(levelIdentifier, memberOfLevel);
    if (alreadyIdentifiedMember != null) {
      // Only member names are compared, not full name paths.
      if (!alreadyIdentifiedMember.getMemberName().equals(memberOfLevel.getMemberName())) {
        throw new IllegalArgumentException(
            "Level " + levelIdentifier.toDescription()
                + " cannot be identified by two different members, " + alreadyIdentifiedMember.getMemberName()
                + " and " + memberOfLevel.getMemberName() + "."
        );
      }
    }
  }

  /**
   * Get the members per level (including parents) of the given member.
   *
   * @param pivot  The pivot.
   * @param member The member.
   * @return The members per level of the given member.
   */
  private static List<Member> getMembersPerLevel(
      final IActivePivot pivot,
      final Member member
  ) {
    final var levelIdentifier = member.getLevel().toLevelIdentifier();
    final var hierarchy =
        HierarchiesUtil.getHierarchy(pivot, levelIdentifier.getHierarchy());
    final var namePath = member.getNamePath();
    // Checked before slicing, because Arrays.copyOf below pads with null when the path is shorter
    // than ordinal + 1.
    ValidationUtils.checkMemberNamePathDepth(pivot, levelIdentifier, namePath);
    final var levelOrdinal =
        HierarchiesUtil.getLevel(pivot, levelIdentifier).getOrdinal();
    final List<Member> membersPerLevel = new ArrayList<>();
    for (final ILevelInfo levelInfo : hierarchy.getLevels()) {
      final int ordinal = levelInfo.getOrdinal();
      // Keeps every level from the top down to the member's own level and skips the ALL level.
      // With levels ALL(0), Category(1), Product(2) and path [AllMember, Fashion, Shoe] at
      // Product, this gives Category→[AllMember, Fashion] and Product→[AllMember, Fashion, Shoe].
      if (ordinal <= levelOrdinal && ILevelInfo.ClassificationType.ALL != levelInfo.getClassificationType()) {
        membersPerLevel.add(
            Member.create(
                Level.create(levelInfo.getIdentifier(), ""),
                Arrays.copyOf(namePath, ordinal + 1)
            )
        );
      }
    }
    return membersPerLevel;
  }

  /**
   * Get the list of ancestors per level of the given member. The initial level is excluded.
   *
   * @param pivot  The pivot.
   * @param member The member.
   * @return The ancestors of the given member.
   */
  private static List<Member> getAncestorsPerLevel(
      final IActivePivot pivot,
      final Member member
  ) {
    final var levelIdentifier = member.getLevel().toLevelIdentifier();
    return getMembersPerLevel(pivot, member)
        .stream()
        .filter((memberOfLevel) -> !memberOfLevel.getLevel().toLevelIdentifier().equals(levelIdentifier))
        .toList();
  }

  /**
   * Get, from the identified members, the information (member name and level) necessary for the front-end.
   *
   * @param identifiedMembers The identified members.
   * @return The information necessary for the user interface.
   */
  private static List<String> getIdentifiedMembersInformation(
      final List<Member> identifiedMembers
  ) {
    final List<String> identifiedMembersInformation = new ArrayList<>();
    identifiedMembers.forEach(member -> {
      final var level = member.getLevel();
      final var levelIdentifier = level.toLevelIdentifier();
      identifiedMembersInformation.add(
          member.getMemberName() + "@" + levelIdentifier.toDescription()
      );
    });
    return identifiedMembersInformation;
  }

  /**
   * Display a log message when the auto-explain tool is invoked.
   *
   * @param toolName                Name of the tool.
   * @param autoExplainToolRequest Request built for the tool.
   */
  public static void logInvocation(
      final String toolName,
      final AutoExplainToolRequest autoExplainToolRequest
  ) {
    // Logged at debug level only, so this call has no effect on the request.
    LoggerUtils.CHAT_LOGGER.debug(
        "{} tool invoked: cube={}, measure = {}, members = {}, level = {}, identifiedMembers = {}, mdxFilterQuery = {}, contextValues = {}",
        toolName,
        autoExplainToolRequest.cubeName(),
        autoExplainToolRequest.measureToCompare(),
        autoExplainToolRequest.membersToCompare(),
        autoExplainToolRequest.levelToCompare().toLevelIdentifier(),
        autoExplainToolRequest.identifiedMembers(),
        autoExplainToolRequest.mdxFilterQuery(),
        autoExplainToolRequest.contextValues()
    );
  }

  /**
   * Builds the map consumed by the auto-explain client side to render the result.
   *
   * @param activePivotManager     the pivot manager, used to resolve member caption paths
   * @param autoExplainToolRequest the auto-explain request
   * @return the client side parameters
   */
  public static Map<String, Object> getAutoExplainClientParameters(
      final IActivePivotManager activePivotManager,
      final AutoExplainToolRequest autoExplainToolRequest
  ) {
    final Map<String, Object> autoExplainClientParameters = new HashMap<>();

    final var level = autoExplainToolRequest.levelToCompare();
    final var mdxFilterQuery = autoExplainToolRequest.mdxFilterQuery();
    final String[] mdxFilters;
    // A null or empty query gives an empty array instead of one empty filter.
    if (mdxFilterQuery != null && !mdxFilterQuery.isEmpty()) {
      mdxFilters = new String[]{mdxFilterQuery};
    } else {
      mdxFilters = new String[0];
    }
    // These lookups may throw IllegalArgumentException before anything is put into the result map.
    final Map<String, Object>[] parentTuple =
        getParentTuple(activePivotManager, autoExplainToolRequest);
    final Map<String, String[]>[] membersToCompare =
        getMembersToCompare(activePivotManager, autoExplainToolRequest);
    final Map<String, String>[] contextValues =
        getContextValues(autoExplainToolRequest);

    autoExplainClientParameters.put("cubeName", autoExplainToolRequest.cubeName());
    autoExplainClientParameters.put("mdxFilters", mdxFilters);
    autoExplainClientParameters.put("measureName", autoExplainToolRequest.measureToCompare().getName());
    // Map.of rejects null values, so a null dimension, hierarchy or level name throws here.
    autoExplainClientParameters.put(
        "levelCoordinates",
        Map.of(
            "dimensionName",
            level.getDimensionName(),
            "hierarchyName",
            level.getHierarchyName(),
            "levelName",
            level.getLevelName()
        )
    );
    autoExplainClientParameters.put("parentTuple", parentTuple);
    autoExplainClientParameters.put("membersToCompare", membersToCompare);
    autoExplainClientParameters.put("contextValues", contextValues);
    return autoExplainClientParameters;
  }

  /**
   * Build the parent tuple of the level to compare from the identified members.
   */
  private static Map<String, Object>[] getParentTuple(
      final IActivePivotManager activePivotManager,
      final AutoExplainToolRequest autoExplainToolRequest
  ) {
    final var hierarchyIdentifierToCompare =
        autoExplainToolRequest.levelToCompare().toLevelIdentifier().getHierarchy();
    final var identifiedMembers = autoExplainToolRequest.identifiedMembers();
    final var pivot =
        activePivotManager.getActivePivot(autoExplainToolRequest.cubeName()).getHead();

    // Every identified member goes to its own hierarchy, but not the one being compared: that one is handled
    // separately when resolving the members to compare.
    // The "AllMember" is put first in the path of hierarchies that have an all member.
    // Example:
    // [Identified Members]
    // Ohio@Geography.Location.State, 7@Stock.Warehouse.Group
    // Result:
    // parentTuple = {
    //    [{dimensionName=Geography, hierarchyName=Location, namePath=[AllMember, Ohio]},
    //    {dimensionName=Stock, hierarchyName=Warehouse, namePath=[AllMember, 7]}]
    // }
    final var identifiedMemberPerHierarchy = getIdentifiedMemberPerHierarchy(pivot, identifiedMembers);
    final List<Map<String, Object>> parentTuple = new ArrayList<>();
    // Hierarchies come out in the order they first appear among the identified members.
    identifiedMemberPerHierarchy.forEach((hierarchyIdentifier, memberNamePath) -> {
          if (!hierarchyIdentifier.equals(hierarchyIdentifierToCompare)) {
            // Map.of rejects nulls, so a null name path or name throws.
            parentTuple.add(
                Map.of(
                    "dimensionName",
                    hierarchyIdentifier.getDimensionName(),
                    "hierarchyName",
                    hierarchyIdentifier.getHierarchyName(),
                    "namePath",
                    memberNamePath
                )
            );
          }
        }
    );
    // Raw Map array, so the generic array creation stays unchecked.
    return parentTuple.toArray(new Map[0]);
  }

  /**
   * Get the identified members for each of their respective hierarchies.
   * For each hierarchy, the special AllMember is added if it exists
   *
   * @param pivot                       the pivot
   * @param identifiedMemberInformation the identified members
   * @return the path to the members in each hierarchy.
   */
  static Map<HierarchyIdentifier, List<String>> getIdentifiedMemberPerHierarchy(
      final IActivePivot pivot,
      final List<Member> identifiedMemberInformation
  ) {
    final Map<HierarchyIdentifier, List<Member>> membersPerHierarchy = new LinkedHashMap<>();
    // Groups members per hierarchy, keeping the order in which hierarchies first appear.
    for (final Member member : identifiedMemberInformation) {
      final var hierarchyIdentifier = member.getLevel().toLevelIdentifier().getHierarchy();
      membersPerHierarchy
          .computeIfAbsent(hierarchyIdentifier, identifier -> new ArrayList<>())
          .add(member);
    }
    final Map<HierarchyIdentifier, List<String>> identifiedMemberPerHierarchy = new LinkedHashMap<>();
    membersPerHierarchy.forEach((hierarchyIdentifier, identifiedHierarchyMembers) -> {
      // Sorted by level ordinal, from the highest level to the lowest.
      identifiedHierarchyMembers.sort(Comparator.comparingInt(member -> getLevelOrdinal(pivot, member)));
      final var hierarchy = HierarchiesUtil.getHierarchy(pivot, hierarchyIdentifier);
      final List<String> memberNamePath = new ArrayList<>();
      // The literal "AllMember" is prepended only when the hierarchy has an all member.
      if (HierarchiesUtil.isAllMember(hierarchy)) {
        memberNamePath.add("AllMember");
      }
      // Duplicate names are not removed, so two members on one level both land in the path.
      identifiedHierarchyMembers.forEach(member -> memberNamePath.add(member.getMemberName()));
      identifiedMemberPerHierarchy.put(hierarchyIdentifier, memberNamePath);
    });
    return identifiedMemberPerHierarchy;
  }

  /**
   * Sort key for members within a hierarchy. A lower ordinal is a higher level.
   */
  private static int getLevelOrdinal(
      final IActivePivot pivot,
      final Member member
  ) {
    final var levelIdentifier = member.getLevel().toLevelIdentifier();
    final var levelInfo = HierarchiesUtil.getLevel(pivot, levelIdentifier);
    return levelInfo.getOrdinal();
  }

  /**
   * Resolve the members to compare down to their level and produce the member coordinates used client side.
   */
  @SuppressWarnings({"unchecked"})
  private static Map<String, String[]>[] getMembersToCompare(
      final IActivePivotManager activePivotManager,
      final AutoExplainToolRequest autoExplainToolRequest
  ) {
    final var hierarchyIdentifierToCompare =
        autoExplainToolRequest.levelToCompare().toLevelIdentifier().getHierarchy();
    final var levelToCompare = autoExplainToolRequest.levelToCompare();

    final var pivot = activePivotManager.getActivePivot(autoExplainToolRequest.cubeName());

    final var identifiedMemberPerHierarchy =
        getIdentifiedMemberPerHierarchy(pivot.getHead(), autoExplainToolRequest.identifiedMembers());

    // When the compared hierarchy has identified members, their path becomes the parent of each
    // compared member. Identified Fashion on Category with compared Shoe gives [AllMember,
    // Fashion, Shoe].
    final var parentNamePathToCompare =
        identifiedMemberPerHierarchy.get(hierarchyIdentifierToCompare);

    final List<Member> membersToCompare = new ArrayList<>();

    if (parentNamePathToCompare != null) {
      autoExplainToolRequest.membersToCompare().forEach(
          memberName -> {
            final var memberPath =
                Stream.concat(parentNamePathToCompare.stream(), Stream.of(memberName))
                    .toArray(String[]::new);
            final var memberToCompare = Member.create(levelToCompare, memberPath);
            membersToCompare.add(memberToCompare);
          }
      );
    } else {
      // Without identified parents, each name is resolved directly in the hierarchy, which only
      // works for axis hierarchies.
      final var hierarchyToCompare =
          HierarchiesUtil.getHierarchy(pivot.getHead(), hierarchyIdentifierToCompare);
      if (hierarchyToCompare instanceof final IAxisHierarchy axisHierarchy) {
        autoExplainToolRequest.membersToCompare().forEach(
            memberName -> {
              final var axisMember = axisHierarchy.retrieveMember(memberName, true);
              // An unknown name aborts the whole resolution instead of being skipped.
              if (axisMember == null) {
                throw new IllegalArgumentException(
                    "Member '" + memberName + "' not found in hierarchy " + hierarchyIdentifierToCompare + "."
                );
              }
              // Every path element is turned into text with toString.
              final var objectPath = axisMember.getObjectPath();
              final var memberPath =
                  Arrays.stream(objectPath)
                      .map(Object::toString)
                      .toArray(String[]::new);
              final var memberToCompare = Member.create(levelToCompare, memberPath);
              membersToCompare.add(memberToCompare);
            }
        );
      } else {
        throw new IllegalArgumentException(
            "Cannot resolve the members to compare on hierarchy " + hierarchyIdentifierToCompare + " because it is not an axis hierarchy."
        );
      }
    }

    // Find the caption paths of the members in order to display them on the user interface.
    final List<Map<String, String[]>> membersToCompareTo = new ArrayList<>();
    // try-with-resources closes the MDX cube even when a lookup throws.
    try (final var mdxCube = new MdxCube(pivot)) {
      membersToCompare.forEach(
          member -> {
            final var namePath = member.getNamePath();
            final var mdxHierarchy = mdxCube.getHierarchy(hierarchyIdentifierToCompare);
            final var mdxMember = mdxCube.lookupMember(mdxHierarchy, namePath);
            // A path that resolves to no member aborts the whole result.
            if (mdxMember != null) {
              final var captionPath = Members.captionPath((IMdxMember) mdxMember);
              membersToCompareTo.add(
                  Map.of(
                      "namePath",
                      namePath,
                      "captionPath",
                      captionPath.toArray(new String[0])
                  )
              );
            } else {
              throw new IllegalArgumentException(
                  "No member found for path " + Arrays.toString(namePath) + " in hierarchy " + hierarchyIdentifierToCompare + "."
              );
            }
          }
      );
    }
    return membersToCompareTo.toArray(new Map[0]);
  }

  /**
   * the context values the LLM set on the query, as key/value entries for the client side. Possibly empty.
   */
  public static Map<String, String>[] getContextValues(final AutoExplainToolRequest autoExplainToolRequest) {
    final List<Map<String, String>> contextValues = new ArrayList<>();
    final var requestedContextValues = autoExplainToolRequest.contextValues();
    // Null context values give an empty array.
    if (requestedContextValues != null) {
      // Map.of rejects nulls, so a context value with a null value throws here.
      requestedContextValues.forEach((key, value) -> contextValues.add(Map.of("key", key, "value", value)));
    }
    return contextValues.toArray(new Map[0]);
  }
}
