package com.ixdaro.ai.postprocessors.private_;

import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.ILocationConverter;
import com.ixdaro.activepivot.core.intf.api.query.IQueryCache;
import com.ixdaro.ai.pivot.private_.MemberDiscriminatorResolver;
import com.ixdaro.ai.postprocessors.private_.contextservice.ContextValueRetrieverUtils;
import com.ixdaro.tech.core.api.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * A context holding information about comparing parameters in a query. It also holds a reference to
 * the analysis hierarchy and original location to compute valid prefetches in {@link
 * IPostProcessor#computePrefetches(ILocation, ICubeFilter)}.
 *
 * <p>The original location is the location built from the comparing parameters, and not the
 * location of the cell for which the post-processor gets computed.
 *
 * @param analysisHierarchy The last queried axis hierarchy that is being drilled in.
 * @param hierarchyToCompare The hierarchy holding the members to compare.
 * @param hierarchyInfoToCompare The hierarchy info of the hierarchy holding the members to compare.
 * @param levelInfoToCompare Level that holds the members that must be sliced/diced, ie. the level
 *     in the axis.
 * @param membersToCompare The pair of members to compare.
 * @param defaultMember Member to set in the shifted location
 * @param originalLocation the location built from the comparing parameters
 */
public record LocationComparisonContext(
    /* Fields always defined even if comparing */
    IActivePivot pivot,
    @Nullable IAxisHierarchy analysisHierarchy,
    /* Fields defined only when comparing */
    @Nullable IAxisHierarchy hierarchyToCompare,
    @Nullable IHierarchyInfo hierarchyInfoToCompare,
    @Nullable ILevelInfo levelInfoToCompare,
    @Nullable Pair<Object, Object> membersToCompare,
    @Nullable Object defaultMember,
    @Nullable ILocation originalLocation) {

  /**
   * Builds a comparison context which may be empty if no {@code (Comparing, ...)} comparing
   * parameter were found.
   *
   * @param pivot active pivot issued from
   * @param location location for which the post-processor gets called
   * @param cubeFilter subcube permissions
   */
  protected LocationComparisonContext(
      IActivePivot pivot, ILocation location, ICubeFilter cubeFilter) {
    // The analysis hierarchy depends on the queried location. The comparing parameters come only
    // from the pivot's context value and the cube filter.
    this(
        pivot,
        findAnalysisHierarchy(pivot, location).orElse(null),
        computeComparingParameters(pivot, cubeFilter));
  }

  private LocationComparisonContext(
      IActivePivot pivot,
      @Nullable IAxisHierarchy analysisHierarchy,
      ComparingParameters comparingParameters) {
    this(
        pivot,
        analysisHierarchy,
        comparingParameters.hierarchyToCompare,
        comparingParameters.hierarchyInfoToCompare,
        comparingParameters.levelInfoToCompare,
        comparingParameters.membersToCompare,
        comparingParameters.defaultMember,
        comparingParameters.originalLocation);
  }

  /**
   * Retrieves the {@code LocationComparisonContext} from the query cache if it exists, otherwise
   * creates it.
   *
   * @param pivot active pivot
   * @param location location for which the post-processor gets called
   * @param subcube current cube filter
   * @param queryCache query cache
   */
  static LocationComparisonContext getOrCreate(
      IActivePivot pivot,
      ILocation location,
      ICubeFilter subcube,
      @Nullable IQueryCache queryCache) {
    // With no query cache, every call builds and returns a new context.
    if (queryCache == null) {
      return new LocationComparisonContext(pivot, location, subcube);
    }
    // The key pairs this class with the location, so other users of the cache do not collide with
    // it. A later call for the same location reuses the first context, which was built with the
    // pivot and subcube passed at that time.
    return (LocationComparisonContext)
        queryCache.computeIfAbsent(
            new Pair<>(LocationComparisonContext.class, location),
            o -> new LocationComparisonContext(pivot, location, subcube));
  }

  /**
   * Used internally to handle null/invalid values when building a comparing context.
   *
   * @param hierarchyToCompare The hierarchy holding the members to compare.
   * @param hierarchyInfoToCompare The hierarchy info of the hierarchy holding the members to
   *     compare.
   * @param levelInfoToCompare Level that holds the members that must be sliced/diced, ie. the level
   *     in the axis.
   * @param membersToCompare The pair of members to compare.
   * @param originalLocation the location built from the comparing parameters
   */
  private record ComparingParameters(
      @Nullable IAxisHierarchy hierarchyToCompare,
      @Nullable IHierarchyInfo hierarchyInfoToCompare,
      @Nullable ILevelInfo levelInfoToCompare,
      @Nullable Pair<Object, Object> membersToCompare,
      @Nullable Object defaultMember,
      @Nullable ILocation originalLocation) {
    /**
     * Returned when no comparing parameter is set. Every comparing field of the outer record is
     * then null.
     */
    private static final ComparingParameters EMPTY =
        new ComparingParameters(null, null, null, null, null, null);
  }

  private static ComparingParameters computeComparingParameters(
      IActivePivot pivot, ICubeFilter cubeFilter) {
    Map<LevelIdentifier, List<Object>> comparingParameters =
        ContextValueRetrieverUtils.getComparingParametersContextValue(pivot);

    // No comparing parameters: the hierarchy, level, members, default member and original location
    // all stay null.
    if (comparingParameters.isEmpty()) {
      return ComparingParameters.EMPTY;
    }

    Map<LevelIdentifier, List<Object>> levelToDiscriminators = new HashMap<>();
    IAxisHierarchy hierarchyToCompare = null;
    IHierarchyInfo hierarchyInfoToCompare = null;
    ILevelInfo levelInfoToCompare = null;
    Pair<Object, Object> membersToCompare = null;
    // Every listed level goes into the original location. A level with exactly two members is the
    // compared one. If several levels have two, the last one in the map's iteration order wins.
    for (final Map.Entry<LevelIdentifier, List<Object>> parameter :
        comparingParameters.entrySet()) {
      final LevelIdentifier levelIdentifier = parameter.getKey();
      final ILevelInfo levelInfo = HierarchiesUtil.getLevel(pivot, levelIdentifier);
      final IAxisHierarchy hierarchy =
          (IAxisHierarchy) HierarchiesUtil.getHierarchy(pivot, levelIdentifier.getHierarchy());
      final List<Object> members =
          parameter.getValue().stream()
              .map(coordinate -> MemberDiscriminatorResolver.resolveCoordinate(pivot, levelInfo, coordinate))
              .toList(); // returns an unmodifiable list
      // Runs before the members are recorded. It throws IllegalArgumentException if the cube
      // filter denies any of them.
      checkMembersAreGranted(pivot, cubeFilter, hierarchy, levelInfo, members, comparingParameters);

      levelToDiscriminators.put(levelIdentifier, members);

      final boolean isLevelToCompare = members.size() == 2;
      if (isLevelToCompare) {
        levelInfoToCompare = levelInfo;
        hierarchyToCompare = hierarchy;
        hierarchyInfoToCompare = hierarchyToCompare.getHierarchyInfo();
        membersToCompare = new Pair<>(members.getFirst(), members.get(1));
      }
    }

    // The first member of the compared pair becomes the default member set in the shifted
    // location.
    Object defaultMember = membersToCompare == null ? null : membersToCompare.getLeft();

    ILocationConverter locationConverter = ((IActivePivotVersion) pivot).getLocationConverter();
    // The location is built from the resolved members of every comparing level, not only from the
    // compared level.
    final ILocation originalLocation = locationConverter.convert(levelToDiscriminators, true);

    return new ComparingParameters(
        hierarchyToCompare,
        hierarchyInfoToCompare,
        levelInfoToCompare,
        membersToCompare,
        defaultMember,
        originalLocation);
  }

  /**
   * Checks that the members of a hierarchy in the {@code (Comparing, ...)} clause are accessible by
   * the current filters.
   */
  private static void checkMembersAreGranted(
      IActivePivot pivot,
      ICubeFilter cubeFilter,
      IAxisHierarchy hierarchy,
      ILevelInfo levelInfo,
      List<Object> members,
      Map<LevelIdentifier, List<Object>> comparingParameters) {
    // The check only runs for non-virtual hierarchies that the filter restricts. Otherwise every
    // member is accepted.
    if (!levelInfo.getHierarchyInfo().isVirtual()
        && cubeFilter.isHierarchyRestricted(levelInfo.getHierarchyInfo().getIdentifier())) {
      final int levelOrdinal = levelInfo.getOrdinal();
      final List<ILevelInfo> levels = hierarchy.getLevels();
      // Slot i holds the members of level i, and the last slot holds the tested members. For
      // example, level ordinal 2 gives a 3-slot path: two ancestor slots, then the members. ALL
      // ancestors with no members leave their slot null.
      final Object[] memberPath = new Object[levelOrdinal + 1];

      for (int i = 0; i < levelOrdinal; i++) {
        final ILevelInfo ancestorLevel = levels.get(i);
        final List<Object> ancestorMembers =
            comparingParameters.get(ancestorLevel.getIdentifier());
        // Ancestor coordinates are resolved the same way as the tested members, so both sides
        // compare the same kind of value.
        if (ancestorMembers != null && !ancestorMembers.isEmpty()) {
          memberPath[i] =
              ancestorMembers.stream()
                  .map(coordinate -> MemberDiscriminatorResolver.resolveCoordinate(pivot, ancestorLevel, coordinate))
                  .toList();
        } else {
          if (ancestorLevel.getClassificationType() != ILevelInfo.ClassificationType.ALL) {
            // No ancestor members given for a non-ALL level: the members cannot be checked
            return;
          }
        }
      }
      memberPath[levelOrdinal] = members;
      // Granted members are compared by discriminator, so the resolved members must match
      // discriminators to count as granted.
      final List<Object> grantedDiscriminators =
          cubeFilter.retrieveMembers(hierarchy, memberPath).stream()
              .map(IAxisMember::getDiscriminator)
              .toList();
      // Keeps the order and any duplicates of the requested members in the error message.
      final List<Object> deniedMembers =
          members.stream().filter(member -> !grantedDiscriminators.contains(member)).toList();
      if (!deniedMembers.isEmpty()) {
        throw new IllegalArgumentException(
            "The current filters deny access to the member(s) %s of the level %s."
                .formatted(deniedMembers, levelInfo.getDetails()));
      }
    }
  }

  /**
   * Returns the analysis hierarchy info if there is one, i.e. if there is a hierarchy with at least
   * one level being drilled-down.
   *
   * @return The analysis hierarchy's info, null if there is no analysis hierarchy.
   */
  public @Nullable IHierarchyInfo analysisHierarchyInfo() {
    return analysisHierarchy == null ? null : analysisHierarchy.getHierarchyInfo();
  }

  /**
   * Finds the analysis hierarchy, which is the last {@link IAxisHierarchy} queried that is being
   * drilled in.
   *
   * <p>The queried hierarchies are read from {@link
   * ContextValueRetrieverUtils#getQueriedMdxHierarchiesContextValue(IActivePivot)} and scanned from
   * the last one.
   *
   * @return The analysis hierarchy if exists, wrapped as an {@link Optional}.
   */
  private static Optional<IAxisHierarchy> findAnalysisHierarchy(
      IActivePivot pivot, ILocation location) {

    // Get the queried hierarchies
    final List<HierarchyIdentifier> hierarchyIdentifiers =
        ContextValueRetrieverUtils.getQueriedMdxHierarchiesContextValue(pivot);

    // A hierarchy listed twice means it was drilled into. For example, [A, B, A] gives a set of 2
    // against a list of 3.
    Set<HierarchyIdentifier> setHierarchyIdentifiers = new HashSet<>(hierarchyIdentifiers);
    // Get the last hierarchy that appears in the drill-down
    if (setHierarchyIdentifiers.size() == hierarchyIdentifiers.size()) {
      // No hierarchy duplicate, i.e. no hierarchy was drilled into
      // Last visible hierarchy is the one left in the list
      for (int l = hierarchyIdentifiers.size() - 1; l >= 0; l--) {
        final HierarchyIdentifier hierarchyIdentifier = hierarchyIdentifiers.get(l);
        final IHierarchy hierarchy = HierarchiesUtil.getHierarchy(pivot, hierarchyIdentifier);
        IHierarchyInfo hierarchyInfo = hierarchy.getHierarchyInfo();
        // Get location depth: -1 because the depth given is set to 1 for the 'all' level
        final int locationDepth = location.getLevelDepth(hierarchyInfo.getOrdinal() - 1) - 1;
        // A depth of 0 means the location stands on the ALL level of this hierarchy, so it is
        // skipped.
        if (locationDepth > 0) {
          // Last visible hierarchy
          return Optional.of((IAxisHierarchy) hierarchy);
        }
      }
    } else {
      // hierarchy duplicate, i.e. one or more hierarchies were drilled into
      final List<Integer> hierarchyOccurrences =
          getHierarchyOccurrencesInDrillDown(pivot, hierarchyIdentifiers);

      // Get the last hierarchy that appears in the drill-down
      for (int l = hierarchyIdentifiers.size() - 1; l >= 0; l--) {
        final HierarchyIdentifier hierarchyIdentifier = hierarchyIdentifiers.get(l);
        final IHierarchy hierarchy = HierarchiesUtil.getHierarchy(pivot, hierarchyIdentifier);

        IHierarchyInfo hierarchyInfo = hierarchy.getHierarchyInfo();

        // Get location depth: -1 because the depth given is set to 1 for the 'all' level
        final int locationDepth = location.getLevelDepth(hierarchyInfo.getOrdinal() - 1) - 1;
        // The hierarchy matches when its depth below ALL equals its occurrence count at this
        // position. For example, with [A, B, A] and A not slicing, the counts are [1, 1, 2], so
        // the last A matches at depth 2.
        if (locationDepth == hierarchyOccurrences.get(l)) {
          // Last visible hierarchy
          return Optional.of((IAxisHierarchy) hierarchy);
        }
      }
    }

    return Optional.empty();
  }

  /**
   * Returns one count per queried hierarchy, in the same order. For example, [A, A] gives [0, 1]
   * if A is slicing and [1, 2] otherwise.
   */
  private static List<Integer> getHierarchyOccurrencesInDrillDown(
      IActivePivot pivot, List<HierarchyIdentifier> hierarchyIdentifiers) {
    /*
     * hierarchyOccurrence[i]: number of occurrences of the same hierarchy before i,
     * plus one if the hierarchy is not slicing.
     */
    List<Integer> hierarchyOccurrences = new ArrayList<>();

    for (int i = 0; i < hierarchyIdentifiers.size(); i++) {
      HierarchyIdentifier currentHierarchyIdentifier = hierarchyIdentifiers.get(i);
      IHierarchy currentHierarchy = HierarchiesUtil.getHierarchy(pivot, currentHierarchyIdentifier);
      // Get all hierarchies before i
      final List<HierarchyIdentifier> subList = hierarchyIdentifiers.subList(0, i);
      if (HierarchiesUtil.isSlicing(currentHierarchy)) {
        hierarchyOccurrences.add(
            (int) subList.stream().filter(h -> h.equals(currentHierarchyIdentifier)).count());
      } else {
        hierarchyOccurrences.add(
            (int) subList.stream().filter(h -> h.equals(currentHierarchyIdentifier)).count()
                + 1);
      }
    }
    return hierarchyOccurrences;
  }

  /**
   * Check if {@link #originalLocation} belongs to the scope of the desired {@code location} OR if
   * {@code location} is higher or equal to {@link #originalLocation} for all hierarchies:
   * {@code LocationUtil.getDepth(location, hierarchy) <=
   * LocationUtil.getDepth(originalLocation, hierarchy)}. It is not checked that the lowest level of
   * {@code location} is above {@link #originalLocation}'s on the same dimension, two sibling
   * locations with a common parent but without any one belonging to the scope of the other can still
   * return {@code true}. Please consider using {@link #isPossibleDescendant(ILocation)} instead if
   * relevant.
   *
   * @param location location to test if above or equal {@link #originalLocation}
   * @return True if the location is higher or equal to the original location, false otherwise
   */
  public boolean isAboveOrEqualToOriginalLocation(ILocation location) {
    // If the original location already lies in the scope of the location, the depth comparison is
    // not needed.
    if (LocationUtil.belongsToScope(originalLocation, location)) {
      return true;
    }
    final List<? extends IHierarchy> hierarchies = pivot.getHierarchies();
    int numHierarchies = 0;
    int numHigherHierarchies = 0;
    for (IHierarchy hierarchy : hierarchies) {
      // Measure hierarchies are skipped. Only the depths of dimension hierarchies are compared.
      if (!HierarchiesUtil.isMeasureHierarchy(hierarchy)) {
        numHierarchies++;
        final int currentLevelDepth = location.getLevelDepth(hierarchy.getOrdinal() - 1);
        final int originalLevelDepth = originalLocation.getLevelDepth(hierarchy.getOrdinal() - 1);
        if (currentLevelDepth <= originalLevelDepth) {
          numHigherHierarchies++;
        }
      }
    }
    // True when no dimension hierarchy of the location is deeper than in the original location. A
    // cube with no dimension hierarchy gives 0 == 0, so true.
    return numHierarchies == numHigherHierarchies;
  }

  /**
   * Tests if the given {@code location} could be below the original location. In other words, this
   * method will return {@code false} if the given location is not for sure below the original
   * location. However, it will return {@code true} if it is actually below, but not for sure it
   * isn't.
   *
   * <p>In particular, the returned value is {@code location.getLevelDepth(h) >=
   * originalLocation.getLevelDepth(h)} for each hierarchy {@code h} and all coordinates that can be
   * tested are equal.
   *
   * @param location the location to test
   * @return {@code true} if the location may be equal to or below the original location
   */
  protected boolean isPossibleDescendant(ILocation location) {
    return belongsToScopeOrBelow(originalLocation, location);
  }

  /**
   * Returns whether a location is included in {@code scope}, i.e. it is equal or under for every
   * hierarchy in {@code locationToTest}.
   *
   * <p>This method returns {@code false} if the locations do not have the same number of
   * hierarchies.
   *
   * @param scope reference location to compare {@code locationToTest} with
   * @param locationToTest location which may be equal or below {@code scope}
   * @return true if the {@code locationToTest} equals {@code scope} or is below
   * @see LocationUtil#belongsToScope(ILocation, ILocation)
   */
  private static boolean belongsToScopeOrBelow(ILocation scope, ILocation locationToTest) {
    final int hierarchyCount = scope.getHierarchyCount();
    // Locations over different sets of hierarchies are never comparable.
    if (hierarchyCount != locationToTest.getHierarchyCount()) {
      return false;
    }
    // The depth check runs first and costs less than comparing coordinates. Any hierarchy where
    // the scope is deeper rules the location out.
    for (int d = 0; d < hierarchyCount; d++) {
      if (scope.getLevelDepth(d) > locationToTest.getLevelDepth(d)) {
        return false;
      }
    }
    for (int d = 0; d < hierarchyCount; d++) {
      final int levelDepth = scope.getLevelDepth(d);
      // Only the levels present in the scope are compared. Deeper levels of the tested location
      // are not constrained.
      for (int l = 0; l < levelDepth; l++) {
        final Object scopeCoordinate = scope.getCoordinate(d, l);
        final Object coordinateToTest = locationToTest.getCoordinate(d, l);

        if (!LocationUtil.doesCoordinateBelongToScope(scopeCoordinate, coordinateToTest)) {
          return false;
        }
      }
    }
    return true;
  }
}
