/*
 * Computes, for each targeted member of the analysis hierarchy, the aggregate of its siblings. It
 * takes the parent's aggregate of the underlying measure and disaggregates the child's own value
 * out of it. The inner prefetcher runs first: from the queried location and filter it finds the
 * targeted members one level below a parent, groups their names by parent location, and emits one
 * prefetch per parent with those names as context. compute then reads the single existing-member
 * prefetch for the children's values and every parent prefetch, and adds one result point per
 * child name, filled with the parent value minus the child value.
 */
package com.ixdaro.ai.postprocessors.private_;

import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.api.postprocessing.PrefetchRequest;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAdvancedAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetchRequest;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetcher;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IAggregatedMeasure;
import com.ixdaro.tech.aggregation.api.IAggregationBinding;
import com.ixdaro.tech.aggregation.api.IGenericAggregation;
import com.ixdaro.tech.aggregation.internal.AggregationZero;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.IntConsumer;
import java.util.function.Predicate;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Implementation of {@link ISiblingValueStrategy}. Allows to compute values of disaggregation
 * siblings by taking the aggregated values of their common parent and disaggregating them.
 */
@RequiredArgsConstructor
class SiblingValueByDisaggregation implements ISiblingValueStrategy {
  /**
   * Name under which parent prefetches are registered; getName returns it and compute looks
   * requests up by it, so the two uses must stay equal.
   */
  static final String PARENT_AGGREGATES_PREFETCHER = "PARENT_AGGREGATES_PREFETCHER";

  private final IActivePivot pivot;

  private final IMeasuresProvider measuresProvider;

  /**
   * Measure read from both the parent and the child results; it must resolve to an aggregated
   * measure, or the cast in underlyingAggregatedMeasure fails.
   */
  private final String underlyingMeasure;

  @Override
  public IPrefetcher<?> createSiblingPrefetcher() {
    return new ParentAggregatesPrefetcher();
  }

  /**
   * Always present for this strategy, because results are produced by binding and disaggregating
   * with this aggregation rather than by writing raw values.
   */
  @Override
  public Optional<IGenericAggregation> getOutputAggregation() {
    return Optional.of(createOutputAggregation());
  }

  /**
   * Builds a new aggregation over the underlying measure's field names and types; compute calls it
   * once and uses the result for both the child binding and the parent bindings.
   */
  private IGenericAggregation createOutputAggregation() {
    final IAggregatedMeasure underlying = underlyingAggregatedMeasure();
    return underlying
        .getAggregationFunction()
        .createAggregation(underlying.getFieldNames(), underlying.getFieldTypes());
  }

  private IAggregatedMeasure underlyingAggregatedMeasure() {
    return (IAggregatedMeasure) measuresProvider.getMeasure(underlyingMeasure);
  }

  /**
   * Needs the existing-member prefetch holding the children's values; when it was not recorded,
   * nothing is written. Each parent prefetch then yields one result point per child name it
   * carries.
   */
  @Override
  public void compute(final IAdvancedAggregatesRetriever retriever) {
    final IPrefetchRequest<Object> existingMemberPrefetch =
        getOnlyExistingMemberPrefetch(retriever);
    if (existingMemberPrefetch == null) {
      // Nothing to compute without the existing member prefetch
      return;
    }
    // Children's aggregates, looked up by location inside the loop to find the value to remove
    // from each parent.
    final IAggregatesRetrievalResult childResult = retriever.retrieveAggregates(existingMemberPrefetch);
    final int childMeasureId = childResult.getMeasureId(underlyingMeasure);
    final IPositionalReader childColumn = childResult.getColumn(childMeasureId);
    final IGenericAggregation aggregation = createOutputAggregation();
    final IAggregationBinding childrenBinding = aggregation.bindAggregates(childColumn, retriever);
    // Zero of the source type, written when disaggregation leaves a cell null, so that such a
    // sibling reads as zero rather than empty; orElseThrow fails at once if the aggregation
    // function has no zero.
    final IntConsumer zeroWriter =
        ISiblingValueStrategy.createZeroWriter(
            retriever,
            AggregationZero.of(
                    underlyingAggregatedMeasure().getAggregationFunction(),
                    aggregation.getSourceTypes())
                .orElseThrow(),
            aggregation.getSourceTypes()[0]);
    // A missing collection of parent prefetches is treated as empty.
    for (final IPrefetchRequest<?> parentPrefetch :
        Objects.<Collection<? extends IPrefetchRequest<?>>>requireNonNullElse(
            retriever.getPrefechRequests(PARENT_AGGREGATES_PREFETCHER), List.of())) {
      final IAggregatesRetrievalResult parentResult = retriever.retrieveAggregates(parentPrefetch);
      final int parentMeasureId = parentResult.getMeasureId(underlyingMeasure);
      final IAggregationBinding parentBinding =
          aggregation.bindAggregates(parentResult.getColumn(parentMeasureId), retriever);

      // Context set by ParentAggregatesPrefetcher: the child names under this parent and the
      // hierarchy they belong to.
      final PrefetchTargetMember context = (PrefetchTargetMember) parentPrefetch.getContext();
      final IHierarchyInfo hierarchyInfo = context.hierarchyInfo();
      final List<Object> memberNames = context.memberNamesList();

      // One additional slot, holding the name of the child member
      final int parentDepth = LocationUtil.getDepth(parentPrefetch.getLocation(), hierarchyInfo);
      final Object[] pathBuffer = new Object[parentDepth + 1];

      // Every point of one parent prefetch has the same depth on the hierarchy, so one buffer
      // sized from the request location serves all of them.
      parentResult.forEachPoint(
          new int[] {parentMeasureId},
          (pointReader, parentRowId) -> {
            // Parents without a value produce no sibling points at all.
            if (parentResult.isNull(parentRowId, parentMeasureId)) {
              return true;
            }
            for (final Object memberName : memberNames) {
              // The buffer is reused, so the parent part is copied again from the current point
              // before the child name goes into the last slot.
              LocationUtil.copyPath(pointReader, hierarchyInfo.getOrdinal() - 1, pathBuffer);
              pathBuffer[pathBuffer.length - 1] = memberName;
              final ILocation childLocation =
                  LocationUtil.createModifiedLocation(pointReader, hierarchyInfo, pathBuffer);
              // The parent value is copied into the new row first and the child value removed
              // second; for a summing aggregation, a parent of 10 and a child of 3 leave 7.
              final int resultRowId = retriever.addPoint(childLocation);
              parentBinding.copy(parentRowId, resultRowId);
              // A negative row means the child has no aggregate, and the point then keeps the full
              // parent value.
              final int childRowId = childResult.getRow(childLocation);
              if (childRowId >= 0 && !childResult.isNull(childRowId, childMeasureId)) {
                childrenBinding.disaggregate(childRowId, resultRowId);
                if (retriever.isNull(resultRowId)) {
                  zeroWriter.accept(resultRowId);
                }
              }
            }
            return true;
          });
    }
  }

  /**
   * Returns the single request recorded under the existing-member name, or null when none was
   * recorded; more than one throws, since compute subtracts from exactly one children result.
   */
  private static @Nullable IPrefetchRequest<Object> getOnlyExistingMemberPrefetch(final IAdvancedAggregatesRetriever retriever) {
    final Collection<? extends IPrefetchRequest<Object>> prefetchRequests = retriever.getPrefechRequests("EXISTING_MEMBER_PREFETCHER");
    if (prefetchRequests == null || prefetchRequests.isEmpty()) {
      return null;
    }
    final Iterator<? extends IPrefetchRequest<Object>> iterator = prefetchRequests.iterator();
    final IPrefetchRequest<Object> firstValue = iterator.next();
    if (iterator.hasNext()) {
      throw new IllegalStateException(
          "Too many prefetch operations recorded under `%s`: got %d"
              .formatted("EXISTING_MEMBER_PREFETCHER", prefetchRequests.size()));
    }
    return firstValue;
  }

  /**
   * Emits one prefetch of the underlying measure per parent location, each carrying the names of
   * the targeted children below that parent.
   */
  private class ParentAggregatesPrefetcher
      implements IPrefetcher<PrefetchTargetMember> {

    @Override
    public Collection<? extends IPrefetchRequest<PrefetchTargetMember>> computePrefetches(
        final ILocation location, final ICubeFilter cubeFilter) {
      final LocationComparisonContext locationComparisonContext =
          new LocationComparisonContext(pivot, location, cubeFilter);
      final IHierarchyInfo analysisHierarchyInfo =
          locationComparisonContext.analysisHierarchyInfo();
      // Without an analysis hierarchy there is no parent/child relation to use.
      if (analysisHierarchyInfo == null) {
        return List.of();
      }
      final int levelDepth = LocationUtil.getDepth(location, analysisHierarchyInfo);
      if (levelDepth <= 1) {
        // No parent to disaggregate
        return List.of();
      }
      final IAxisHierarchy analysisHierarchy = locationComparisonContext.analysisHierarchy();
      final IMeasureMember measure = measuresProvider.getMeasure(underlyingMeasure);
      return createParentPrefetches(
          location, cubeFilter, analysisHierarchy, levelDepth, analysisHierarchyInfo, measure);
    }

    private static List<IPrefetchRequest<PrefetchTargetMember>> createParentPrefetches(
        final ILocation location,
        final ICubeFilter cubeFilter,
        final IAxisHierarchy analysisHierarchy,
        final int levelDepth,
        final IHierarchyInfo analysisHierarchyInfo,
        final IMeasureMember measure) {
      // Level of the queried coordinate: depth 3 reads index 2 of the hierarchy's levels.
      final ILevelInfo levelInfo = (ILevelInfo) analysisHierarchy.getLevels().get(levelDepth - 1);
      final Object coordinates = LocationUtil.getCoordinate(location, levelInfo);
      final List<? extends IAxisMember> members =
          retrieveTargetedMembers(cubeFilter, analysisHierarchy, levelDepth, coordinates);
      // Scope is the query location cut back on the analysis hierarchy; candidate parents outside
      // it are dropped.
      final ILocation scope = LocationUtil.parentLocation(location, analysisHierarchy.getOrdinal() - 1);
      // A null coordinate accepts every member, a collection accepts any listed discriminator, and
      // any other value must equal the discriminator.
      final Predicate<IAxisMember> isTargeted =
          switch (coordinates) {
            case null -> member -> true;
            case Collection<?> listOfCoordinates ->
                member -> listOfCoordinates.contains(member.getDiscriminator());
            default -> member -> coordinates.equals(member.getDiscriminator());
          };

      // Groups child names by parent location, so children sharing a parent cost a single
      // prefetch.
      final Map<ILocation, List<Object>> childrenNamesByParentLocation = new HashMap<>();
      for (final IAxisMember member : members) {
        if (!isTargeted.test(member)) {
          continue;
        }
        final ILocation parentLocation =
            LocationUtil.createModifiedLocation(
                location, analysisHierarchyInfo, member.getParent().getObjectPath());
        if (LocationUtil.belongsToScope(scope, parentLocation)) {
          childrenNamesByParentLocation
              .computeIfAbsent(parentLocation, key -> new ArrayList<>())
              .add(member.getDiscriminator());
        }
      }

      // HashMap iteration order is unspecified, so the order of the returned requests is
      // unspecified too.
      final List<IPrefetchRequest<PrefetchTargetMember>> prefetchRequests = new ArrayList<>();
      for (final var entry : childrenNamesByParentLocation.entrySet()) {
        final ILocation parentLocation = entry.getKey();
        final PrefetchTargetMember context =
            new PrefetchTargetMember(entry.getValue(), analysisHierarchyInfo);
        prefetchRequests.add(
            new PrefetchRequest(parentLocation, cubeFilter, measure, context));
      }
      return prefetchRequests;
    }

    /**
     * A null coordinate retrieves every member of the level that the filter allows; otherwise only
     * the last slot of the path is filled, so depth 3 with coordinate B gives the path [null,
     * null, B].
     */
    private static List<? extends IAxisMember> retrieveTargetedMembers(
        final ICubeFilter cubeFilter,
        final IAxisHierarchy analysisHierarchy,
        final int levelDepth,
        @Nullable final Object coordinates) {
      if (coordinates == null) {
        return cubeFilter.retrieveMembers(analysisHierarchy, levelDepth - 1);
      } else {
        final Object[] targetPath = new Object[levelDepth];
        targetPath[levelDepth - 1] = coordinates;
        return cubeFilter.retrieveMembers(analysisHierarchy, targetPath);
      }
    }

    @Override
    public String getName() {
      return PARENT_AGGREGATES_PREFETCHER;
    }
  }
}
