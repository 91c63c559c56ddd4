/*
 * Computes, for each targeted member of the analysis hierarchy, the aggregate of its siblings by
 * querying the parent location with a filter that excludes that member. The inner Prefetcher reads
 * the queried coordinate on the deepest expressed level and picks one, several or all matching
 * members. It builds one prefetch per member at its parent's location, adding the exclusion to the
 * cube filter when the member has siblings or the measure is array-typed. compute then reads each
 * prefetch result and writes its value at the child location, or a zero when the member is its
 * parent's only child at that level. Both phases find the requests through the shared
 * EXCLUDE_MEMBER_PREFETCHER name.
 */
package com.ixdaro.ai.postprocessors.private_;

import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.api.postprocessing.PrefetchRequest;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAdvancedAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetchRequest;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetcher;
import com.ixdaro.tech.aggregation.api.IGenericAggregation;
import com.ixdaro.tech.aggregation.internal.AggregationZero;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.filtering.impl.EqualCondition;
import com.ixdaro.tech.core.api.filtering.impl.NotCondition;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.IntConsumer;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

/** Use an exclusionary filter on the parent to retrieve the value of each sibling group. */
@RequiredArgsConstructor
class SiblingValueByExclusionFilter implements ISiblingValueStrategy {

  /**
   * Shared by getName and by the lookup in compute; if the two differ, no value is written.
   */
  static final String EXCLUDE_MEMBER_PREFETCHER = "EXCLUDE_MEMBER_PREFETCHER";

  private final IActivePivot pivot;

  private final IMeasuresProvider measuresProvider;

  private final String underlyingMeasure;

  @Override
  public IPrefetcher<?> createSiblingPrefetcher() {
    return new Prefetcher();
  }

  /**
   * Empty because values are written exactly as read from the filtered parent query, with no
   * aggregation binding involved.
   */
  @Override
  public Optional<IGenericAggregation> getOutputAggregation() {
    return Optional.empty();
  }

  @Override
  public void compute(final IAdvancedAggregatesRetriever retriever) {
    // Zero of the measure's own data type, used for members that have no siblings.
    final int outputType = measuresProvider.getMeasure(underlyingMeasure).getDataType();
    final IntConsumer zeroWriter =
        ISiblingValueStrategy.createZeroWriter(
            retriever, AggregationZero.ofType(outputType), outputType);

    // A missing request collection counts as empty.
    for (final IPrefetchRequest<?> prefetchRequest :
        Objects.<Collection<? extends IPrefetchRequest<?>>>requireNonNullElse(
            retriever.getPrefechRequests(EXCLUDE_MEMBER_PREFETCHER), List.of())) {
      final IAggregatesRetrievalResult siblingValueResults =
          retriever.retrieveAggregates(prefetchRequest);

      // Built by createPrefetchForMember with a single child name, so the inner loop below runs
      // once per point.
      final SiblingPrefetchTargetMember context =
          (SiblingPrefetchTargetMember) prefetchRequest.getContext();

      // Get the result of the input query (filtered on parent member)
      // Get the name of the member to add to complete the input point location
      final List<Object> memberNamesList = context.memberNamesList();
      final IHierarchyInfo currentHierarchyInfo = context.hierarchyInfo();
      final int measureId = siblingValueResults.getMeasureId(underlyingMeasure);
      // Depth of the parent location; the buffer has one extra slot for the child name, so a
      // parent at depth 2 gives a buffer of 3.
      final int depth = LocationUtil.getDepth(prefetchRequest.getLocation(), currentHierarchyInfo);
      final Object[] pathBuffer = new Object[depth + 1];

      siblingValueResults.forEachPoint(
          new int[] {measureId},
          (pointReader, rowId) -> {
            for (final Object memberName : memberNamesList) {
              // The buffer is reused, so the parent part is reset from the current point before
              // the child name is placed in the last slot.
              LocationUtil.copyPath(
                  pointReader, currentHierarchyInfo.getOrdinal() - 1, pathBuffer);
              pathBuffer[pathBuffer.length - 1] = memberName;
              final ILocation modifiedLocation =
                  LocationUtil.createModifiedLocation(pointReader, currentHierarchyInfo, pathBuffer);
              writeValue(
                  retriever,
                  modifiedLocation,
                  rowId,
                  siblingValueResults,
                  context.hasSiblings(),
                  zeroWriter);
            }
            return true;
          });
    }
  }

  /**
   * Writes the correct value to the result of a query.
   *
   * @param retriever Used to create the cell
   * @param modifiedLocation Location to write
   * @param rowId Position in which to look for the value
   * @param siblingValueResults Input query result
   * @param hasSiblings Child siblings
   * @param zeroWriter To write a zero if necessary
   */
  private void writeValue(
      final IAdvancedAggregatesRetriever retriever,
      final ILocation modifiedLocation,
      final int rowId,
      final IAggregatesRetrievalResult siblingValueResults,
      final boolean hasSiblings,
      final IntConsumer zeroWriter) {
    final int measureId = siblingValueResults.getMeasureId(underlyingMeasure);
    final Object siblingValue = siblingValueResults.read(rowId, measureId);
    // A null read adds no point, so a parent without data produces no sibling cell. Otherwise a
    // point is added and filled either with the read value, which is the siblings' total, or with
    // zero when there are no siblings. In that case the filter was left unchanged for scalar
    // measures, so the read value is the parent's and serves only as a presence test.
    if (siblingValue != null) {
      final int point = retriever.addPoint(modifiedLocation);
      if (hasSiblings) {
        retriever.write(point, siblingValue);
      } else {
        zeroWriter.accept(point);
      }
    }
  }

  /**
   * Prefetch context: the child names to place under the parent (one per request), their
   * hierarchy, and whether the parent has other children among the members the filter allows.
   */
  private record SiblingPrefetchTargetMember(
      List<Object> memberNamesList, IHierarchyInfo hierarchyInfo, boolean hasSiblings) {}

  /**
   * Turns the queried location into exclusion prefetches, one per targeted member whose parent
   * lies in the query's scope.
   */
  private class Prefetcher implements IPrefetcher<SiblingPrefetchTargetMember> {

    @Override
    public Collection<? extends IPrefetchRequest<SiblingPrefetchTargetMember>> computePrefetches(
        final ILocation location, final ICubeFilter cubeFilter) {

      final LocationComparisonContext locationComparisonContext =
          new LocationComparisonContext(pivot, location, cubeFilter);
      final IAxisHierarchy analysisHierarchy = locationComparisonContext.analysisHierarchy();
      // No analysis hierarchy means there is no parent to query.
      if (analysisHierarchy == null) {
        return List.of();
      }
      final int depth = LocationUtil.getDepth(location, analysisHierarchy.getHierarchyInfo());
      // Depth counts the levels expressed on the analysis hierarchy; depth 1 is the top, and only
      // deeper levels have a parent to query.
      if (depth <= 1) {
        // No parent to exclude this member from
        return List.of();
      }
      final Object coordinates = getCoordinates(location, analysisHierarchy);
      // A null coordinate targets every member of the level, a collection targets each listed
      // member, and any other value targets a single member.
      return switch (coordinates) {
        case null -> getWildcardPrefetch(location, cubeFilter, analysisHierarchy);
        case Collection<?> listOfCoordinates ->
            getRangePrefetch(location, cubeFilter, listOfCoordinates, analysisHierarchy);
        default -> getPointPrefetch(location, cubeFilter, coordinates, analysisHierarchy);
      };
    }

    /**
     * Coordinate of the deepest expressed level; depth 3 reads level index 2.
     */
    private Object getCoordinates(final ILocation location, final IAxisHierarchy analysisHierarchy) {
      final IHierarchyInfo analysisHierarchyInfo = analysisHierarchy.getHierarchyInfo();
      final int levelDepth = LocationUtil.getDepth(location, analysisHierarchyInfo);
      final ILevelInfo levelInfo = (ILevelInfo) analysisHierarchy.getLevels().get(levelDepth - 1);
      return LocationUtil.getCoordinate(location, levelInfo);
    }

    /**
     * Matching is by discriminator alone, so same-named members under different parents compete,
     * and their order in the member list decides which one is used.
     */
    private List<IPrefetchRequest<SiblingPrefetchTargetMember>> getPointPrefetch(
        final ILocation location,
        final ICubeFilter cubeFilter,
        final Object memberToPrefetch,
        final IAxisHierarchy analysisHierarchy) {
      final IMeasureMember measure = underlyingMeasureMember();
      final List<? extends IAxisMember> members =
          getPathMembers(location, cubeFilter, analysisHierarchy);
      final Map<List<Object>, Long> childrenCountByParent = countChildrenByParent(members);
      // Only the first member whose name matches and whose parent is in scope gets a prefetch.
      return members.stream()
          .filter(member -> member.getDiscriminator().equals(memberToPrefetch))
          .map(
              member ->
                  createPrefetchForMember(
                      location,
                      analysisHierarchy,
                      cubeFilter,
                      member,
                      measure,
                      hasSiblings(member, childrenCountByParent)))
          .flatMap(Optional::stream)
          .findFirst()
          .map(List::of)
          .orElse(List.of());
    }

    /**
     * Unlike the point case, every listed member in scope yields its own request, so one location
     * can trigger several parent queries.
     */
    private List<IPrefetchRequest<SiblingPrefetchTargetMember>> getRangePrefetch(
        final ILocation location,
        final ICubeFilter cubeFilter,
        final Collection<?> coordinates,
        final IAxisHierarchy analysisHierarchy) {
      final IMeasureMember measure = underlyingMeasureMember();
      final List<? extends IAxisMember> members =
          getPathMembers(location, cubeFilter, analysisHierarchy);
      final Map<List<Object>, Long> childrenCountByParent = countChildrenByParent(members);
      return members.stream()
          .filter(member -> coordinates.contains(member.getDiscriminator()))
          .map(
              member ->
                  createPrefetchForMember(
                      location,
                      analysisHierarchy,
                      cubeFilter,
                      member,
                      measure,
                      hasSiblings(member, childrenCountByParent)))
          .flatMap(Optional::stream)
          .toList();
    }

    /**
     * Every member of the level that the filter allows gets a request, subject only to the scope
     * check.
     */
    private List<IPrefetchRequest<SiblingPrefetchTargetMember>> getWildcardPrefetch(
        final ILocation location,
        final ICubeFilter cubeFilter,
        final IAxisHierarchy analysisHierarchy) {
      final IMeasureMember measure = underlyingMeasureMember();
      final List<? extends IAxisMember> members =
          getPathMembers(location, cubeFilter, analysisHierarchy);
      final Map<List<Object>, Long> childrenCountByParent = countChildrenByParent(members);
      return members.stream()
          .map(
              member ->
                  createPrefetchForMember(
                      location,
                      analysisHierarchy,
                      cubeFilter,
                      member,
                      measure,
                      hasSiblings(member, childrenCountByParent)))
          .flatMap(Optional::stream)
          .toList();
    }

    private IMeasureMember underlyingMeasureMember() {
      return measuresProvider.getMeasure(underlyingMeasure);
    }

    /**
     * Returns empty when the member's parent lies outside the query's scope on the analysis
     * hierarchy; otherwise the request targets the parent location.
     */
    private Optional<IPrefetchRequest<SiblingPrefetchTargetMember>> createPrefetchForMember(
        final ILocation location,
        final IAxisHierarchy analysisHierarchy,
        final ICubeFilter cubeFilter,
        final IAxisMember member,
        final IMeasureMember measure,
        final boolean hasSiblings) {
      final Object[] parentPath = member.getParent().getObjectPath();
      final ILocation parentLocation =
          LocationUtil.createModifiedLocation(location, analysisHierarchy.getHierarchyInfo(), parentPath);
      if (!LocationUtil.belongsToScope(
          LocationUtil.parentLocation(location, analysisHierarchy.getOrdinal() - 1), parentLocation)) {
        return Optional.empty();
      }
      // The condition path has one slot per expressed level, and only the last slot holds the
      // negated equality; at depth 3 with child C it is [null, null, NOT C].
      final int depth = LocationUtil.getDepth(location, analysisHierarchy.getHierarchyInfo());
      final Object[] excludingCondition = new Object[depth];
      final Object childCoordinate = member.getDiscriminator();
      excludingCondition[depth - 1] = new NotCondition(new EqualCondition(childCoordinate));
      final IHierarchyInfo analysisHierarchyInfo = analysisHierarchy.getHierarchyInfo();
      final HierarchyIdentifier analysisHierarchyIdentifier = analysisHierarchyInfo.getIdentifier();
      final SiblingPrefetchTargetMember context =
          new SiblingPrefetchTargetMember(
              List.of(childCoordinate), analysisHierarchyInfo, hasSiblings);
      // With siblings, the filter excludes the child, so the parent aggregate becomes the
      // siblings' total. Without siblings, scalar measures keep the plain filter because compute
      // writes zero in that case. Array-typed measures always get the exclusion.
      final ICubeFilter queryFilter =
          hasSiblings || Types.isArray(measure.getDataType()) ?
              cubeFilter
                  .edit()
                  // This is the filter part that excludes the child member from its siblings
                  .includeMembersWithConditions(analysisHierarchyIdentifier, excludingCondition)
                  .build() :
              cubeFilter;
      return Optional.of(new PrefetchRequest(parentLocation, queryFilter, measure, context));
    }

    /**
     * Members at the queried level that the filter allows, across all parents; both target
     * selection and sibling counting use this list.
     */
    private static List<? extends IAxisMember> getPathMembers(
        final ILocation location,
        final ICubeFilter cubeFilter,
        final IAxisHierarchy analysisHierarchy) {
      final IHierarchyInfo analysisHierarchyInfo = analysisHierarchy.getHierarchyInfo();
      final int levelDepth = LocationUtil.getDepth(location, analysisHierarchyInfo);
      return cubeFilter.retrieveMembers(analysisHierarchy, levelDepth - 1);
    }

    /**
     * Keys are parent paths wrapped as lists, because arrays compare by identity and would never
     * match as map keys, while lists compare element by element.
     */
    private static Map<List<Object>, Long> countChildrenByParent(
        final List<? extends IAxisMember> members) {
      return members.stream()
          .collect(
              Collectors.groupingBy(
                  member -> Arrays.asList(member.getParent().getObjectPath()),
                  Collectors.counting()));
    }

    /**
     * The lookup always finds a key, because every caller passes a member from the same list that
     * built the map. A parent with children FR and DE counts 2, so both have siblings.
     */
    private static boolean hasSiblings(
        final IAxisMember member, final Map<List<Object>, Long> childrenCountByParent) {
      final List<Object> parentPath = Arrays.asList(member.getParent().getObjectPath());
      return childrenCountByParent.get(parentPath) > 1;
    }

    @Override
    public String getName() {
      return EXCLUDE_MEMBER_PREFETCHER;
    }
  }
}
