/*
 * Computes, for each cell, the value of the underlying measure at the parent member on the
 * analysis hierarchy (the last queried hierarchy being drilled). Two prefetchers run: one fetches
 * the underlying measure at the queried location to list the existing child points, and
 * ParentLocationPrefetcher fetches the same measure one level up. For each existing point, compute
 * rebuilds that point's parent location and copies the parent's value into the point's result row.
 * The field underlyingMeasure is set in initializeUnderlyingMeasures and read by
 * computeOutputType, the prefetcher and compute, so that initializer has to run before them.
 */
package com.ixdaro.ai.postprocessors.private_;

import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.AAdvancedPostProcessor;
import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.UnderlyingMeasuresPrefetcher;
import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.api.postprocessing.PrefetchRequest;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAdvancedAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetchRequest;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetcher;
import com.ixdaro.activepivot.core.intf.api.postprocessing.PostProcessorInitializationException;
import com.ixdaro.ai.postprocessors.private_.contextservice.ContextValueRetrieverUtils;
import com.ixdaro.tech.core.internal.util.ArrayUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * The parent value post-processor computes the aggregated value of a given measure at the parent
 * location of the current location, at the level right above the current member.
 */
public class ParentValue extends AAdvancedPostProcessor {

  /** Type of the post processor. */
  public static final String PLUGIN_KEY = "PARENT_VALUE";

  /** Name of the parent prefetcher. */
  protected static final String PARENT_LOCATION_PREFETCHER = "PARENT_LOCATION_PREFETCHER";
  /** Name of the prefetcher to retrieve the existing members. */
  protected static final String EXISTING_MEMBER_PREFETCHER = "EXISTING_MEMBER_PREFETCHER";

  /** Name of the underlying measure. */
  private String underlyingMeasure;

  /**
   * Constructor.
   *
   * @param name name of the current post-processor
   * @param creationContext post-processor creation context
   */
  public ParentValue(final String name, final IPostProcessorCreationContext creationContext) {
    super(name, creationContext);
  }

  @Override
  protected int computeOutputType(final Properties properties) {
    // The output has the same data type as the underlying measure; underlyingMeasure is still null
    // if this runs before initializeUnderlyingMeasures.
    return getMeasuresProvider().getMeasure(this.underlyingMeasure).getDataType();
  }

  @Override
  protected List<String> initializeUnderlyingMeasures(final Properties properties)
      throws PostProcessorInitializationException {
    final List<String> measureList = super.initializeUnderlyingMeasures(properties);
    // Only the first configured measure is used; an empty list makes getFirst throw
    // NoSuchElementException.
    this.underlyingMeasure = measureList.getFirst();
    return measureList;
  }

  @Override
  protected Set<Class<? extends IContextValue>> initializeContextDependencies(
      final Properties properties) {
    // The parent prefetcher builds a LocationComparisonContext, which reads context values through
    // ContextValueRetrieverUtils, so dependencies are added through the same class.
    return ContextValueRetrieverUtils.initializeContextDependencies(
        super.initializeContextDependencies(properties));
  }

  @Override
  protected List<IPrefetcher<?>> initializePrefetchers(final Properties properties) {
    // The existing-member prefetch gives every child point that gets a result, and the parent
    // prefetch gives the value to copy into it.
    return ArrayUtil.mutableList(
        new ParentLocationPrefetcher(),
        new UnderlyingMeasuresPrefetcher(
            EXISTING_MEMBER_PREFETCHER,
            this.measuresProvider,
            this.underlyingMeasures.getFirst()));
  }

  @Override
  public void compute(ILocation location, IAdvancedAggregatesRetriever retriever) {
    /* get how locations have been prefetched */
    final IPrefetchRequest<Object> existingMemberPrefetch =
        getOnlyPrefetchRequest(retriever, EXISTING_MEMBER_PREFETCHER);
    // When either prefetcher recorded no request, nothing is written and the cells stay empty. The
    // parent prefetcher records none on the All level or without an analysis hierarchy.
    if (existingMemberPrefetch == null) {
      return;
    }
    final IPrefetchRequest<Object> parentPrefetch =
        getOnlyPrefetchRequest(retriever, PARENT_LOCATION_PREFETCHER);
    if (parentPrefetch == null) {
      return;
    }

    /* get the aggregate prefetch results */
    final IAggregatesRetrievalResult existingMembersResult =
        retriever.retrieveAggregates(existingMemberPrefetch);
    final IAggregatesRetrievalResult parentResult = retriever.retrieveAggregates(parentPrefetch);
    // The request context is the analysis hierarchy info that ParentLocationPrefetcher attached to
    // its request.
    final IHierarchyInfo hierarchyInfo = (IHierarchyInfo) parentPrefetch.getContext();

    /* access the only queried measure in each result */
    int childMeasureId = existingMembersResult.getMeasureId(this.underlyingMeasure);
    final int parentMeasureId = parentResult.getMeasureId(this.underlyingMeasure);

    // Locations index hierarchies at ordinal minus one, the same offset LocationComparisonContext
    // uses.
    final int hierarchyIndex = hierarchyInfo.getOrdinal() - 1;
    // Depth counts the All level as 1. For a queried location at depth 3 on this hierarchy, the
    // parent location has depth 2.
    final int parentDepth = LocationUtil.getDepth(parentPrefetch.getLocation(), hierarchyInfo);
    existingMembersResult.forEachPoint(
        new int[] {childMeasureId},
        (pointReader, i) -> {
          // Every existing point gets a result row, even if no parent value is found for it.
          final int resultRowId = retriever.addPoint(pointReader);

          /*
           * use the computed parent path of the current location + the existing sibling members
           * to reconstruct the parent location queried
           */
          final Object[] parentPath =
              LocationUtil.copyPath(pointReader, hierarchyIndex, parentDepth);
          final ILocation parentLocation =
              LocationUtil.createModifiedLocation(pointReader, hierarchyInfo, parentPath);
          // A negative row means the parent location is absent from the parent result, so the row
          // keeps no value.
          final int parentRowId = parentResult.getRow(parentLocation);
          if (parentRowId >= 0) {
            final Object parentValue = parentResult.read(parentRowId, parentMeasureId);
            if (parentValue != null) {
              retriever.write(resultRowId, parentValue);
            }
          }

          // Returning true continues the iteration over the remaining points.
          return true;
        });
  }

  private static @Nullable IPrefetchRequest<Object> getOnlyPrefetchRequest(
      IAdvancedAggregatesRetriever retriever, String prefetcherName) {
    Collection<? extends IPrefetchRequest<Object>> prefetchRequests =
        retriever.getPrefechRequests(prefetcherName);
    // A null collection and an empty one both mean that no request was made under this name.
    if (prefetchRequests == null || prefetchRequests.isEmpty()) {
      return null;
    }
    Iterator<? extends IPrefetchRequest<Object>> iterator = prefetchRequests.iterator();
    IPrefetchRequest<Object> firstValue = iterator.next();
    // More than one request under a name throws, since compute pairs each child with a single
    // parent result.
    if (iterator.hasNext()) {
      throw new IllegalStateException(
          "Too many prefetch operations recorded under `%s`: got %d"
              .formatted(prefetcherName, prefetchRequests.size()));
    }
    return firstValue;
  }

  @Override
  public String getType() {
    return PLUGIN_KEY;
  }

  /** Prefetcher retrieving the parent location. */
  private class ParentLocationPrefetcher implements IPrefetcher<IHierarchyInfo> {

    @Override
    public Collection<? extends IPrefetchRequest<IHierarchyInfo>> computePrefetches(
        ILocation location, ICubeFilter cubeFilter) {
      // Only the analysis hierarchy of this context is used here; the comparing parameters it also
      // reads are ignored by this prefetcher.
      final LocationComparisonContext locationComparisonContext =
          new LocationComparisonContext(ParentValue.this.pivot, location, cubeFilter);
      final IHierarchyInfo analysisHierarchyInfo =
          locationComparisonContext.analysisHierarchyInfo();
      // Without a drilled hierarchy there is no parent to fetch.
      if (analysisHierarchyInfo == null) {
        return List.of();
      }

      // If the level depth is <= 1 then we are on the 'All' level of this
      // hierarchy. The default value will be returned, no need to prefetch.
      final int levelDepth = LocationUtil.getDepth(location, analysisHierarchyInfo);
      if (levelDepth <= 1) {
        return List.of();
      }

      final IMeasureMember measure =
          ParentValue.this.measuresProvider.getMeasure(ParentValue.this.underlyingMeasure);
      // Moves the location up one level on the analysis hierarchy only; other hierarchies keep
      // their coordinates.
      final ILocation parentLocation = LocationUtil.parentLocation(location, analysisHierarchyInfo);
      // Attaching analysisHierarchyInfo as the request context lets compute recover the hierarchy
      // from the request.
      return List.of(
          new PrefetchRequest(parentLocation, cubeFilter, measure, analysisHierarchyInfo));
    }

    @Override
    public String getName() {
      return PARENT_LOCATION_PREFETCHER;
    }
  }
}
