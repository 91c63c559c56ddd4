/*
 * Turns relative contributions into absolute values: each point's relative contribution is
 * multiplied by a value read at its parent on the analysis hierarchy. Two prefetchers run per
 * location. The first asks for the underlying measure with the compared hierarchy's level set to
 * the default member. The second asks for the parent value and passes its
 * LocationComparisonContext through the request, so compute can read it back. At or above the
 * original location, the parent value comes from the underlying measure; below it, it comes from
 * this measure itself, so the chain of parents multiplies up recursively.
 */
package com.ixdaro.ai.postprocessors.private_;

import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.AAdvancedPostProcessor;
import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.api.postprocessing.PrefetchRequest;
import com.ixdaro.activepivot.core.impl.internal.postprocessing.PostProcessorUtils;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAdvancedAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetchRequest;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetcher;
import com.ixdaro.ai.postprocessors.private_.contextservice.ContextValueRetrieverUtils;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Post processor multiplying the relative contribution at each location by the value retrieved at
 * its parent location on the analysis hierarchy.
 */
public class AbsoluteContribution extends AAdvancedPostProcessor {

  /** Retrieves the current relative contribution. */
  public static final String CURRENT_CONTRIBUTION = "CURRENT_CONTRIBUTION";

  /** Retrieves the aggregate location of the relative contribution's parent in the current member. */
  public static final String PARENT_CONTRIBUTION = "PARENT_CONTRIBUTION";

  /**
   * Plugin key of the "Absolute Contribution" post processor.
   */
  public static final String PLUGIN_KEY = "ABSOLUTE_CONTRIBUTION";

  /** The underlying measure of a relative contribution measure. */
  private String underlyingMeasure;

  /**
   * Creates a measure post-processor based on the retrieval properties described by the given
   * {@link IPostProcessorCreationContext}.
   *
   * @param name The name of the measure post-processor to create
   * @param creationContext The metadata required to create the post processor
   */
  public AbsoluteContribution(String name, IPostProcessorCreationContext creationContext) {
    super(name, creationContext);
  }

  @Override
  public void init(Properties properties) throws IxdaRoException {
    // Forced before super.init so the base initialization sees a double output, matching the
    // writeDouble calls in compute.
    properties.setProperty("outputType", "double");
    super.init(properties);
    // Only the first underlying measure is used; this relies on super.init having run first.
    underlyingMeasure = this.underlyingMeasures.getFirst();
  }

  @Override
  protected List<IPrefetcher<?>> initializePrefetchers(Properties properties) {
    IPrefetcher<?> prefetcherRelativeContribution = new PrefetcherRelativeContribution(CURRENT_CONTRIBUTION);
    IPrefetcher<?> prefetcherParentContribution = new PrefetcherParentLocation(PARENT_CONTRIBUTION);
    return List.of(prefetcherRelativeContribution, prefetcherParentContribution);
  }

  @Override
  public String getType() {
    return PLUGIN_KEY;
  }

  /**
   * Adds the dependencies reported by ContextValueRetrieverUtils to the inherited set.
   */
  @Override
  protected Set<Class<? extends IContextValue>> initializeContextDependencies(Properties properties) {
    return ContextValueRetrieverUtils.initializeContextDependencies(
        super.initializeContextDependencies(properties));
  }

  @Override
  public void compute(ILocation location, IAdvancedAggregatesRetriever retriever) {
    // PrefetcherParentLocation returns exactly one request per location, so a single request is
    // looked up by name.
    @SuppressWarnings("unchecked")
    IPrefetchRequest<LocationComparisonContext> prefetchRequest = (IPrefetchRequest<LocationComparisonContext>) PostProcessorUtils.findOnlyPrefetchRequest(retriever, PARENT_CONTRIBUTION);
    // Without this request, nothing is written for the location.
    if (prefetchRequest == null) {
      return;
    }
    LocationComparisonContext context = prefetchRequest.getContext();
    // The request holds one measure: either the underlying measure or this measure, depending on
    // how the parent location compares with the original.
    String nameParentMeasure = prefetchRequest.getMeasures().stream().findFirst().orElseThrow().getName();
    IHierarchyInfo currentHierarchyInfo = context.analysisHierarchyInfo();
    IAggregatesRetrievalResult parentContributionRetrievalResult = retriever.retrieveAggregates(prefetchRequest);
    IAggregatesRetrievalResult currentContributionAggregatesRetrievalResult = retriever.retrieveAggregates(CURRENT_CONTRIBUTION);
    int relativeContributionMeasureId = currentContributionAggregatesRetrievalResult.getMeasureId(underlyingMeasure);
    int parentContributionMeasureId = parentContributionRetrievalResult.getMeasureId(nameParentMeasure);
    currentContributionAggregatesRetrievalResult.forEachPoint(
        new int[] { relativeContributionMeasureId },
        (pointReader, rowId) -> {
          // Points that are neither possible descendants nor at or above the original location are
          // skipped and get no value.
          if (context.isPossibleDescendant(pointReader) || context.isAboveOrEqualToOriginalLocation(pointReader)) {
            // For a point at or above the original location, this is the point itself.
            ILocation parentLocation = getParentLocationAnalysisHierarchy(pointReader, currentHierarchyInfo, context);
            int rowIdParent = parentContributionRetrievalResult.getRow(parentLocation);
            // A negative row means the parent location is absent from the parent result; such
            // points, like null parents, stay unwritten.
            if (rowIdParent >= 0 && !parentContributionRetrievalResult.isNull(rowIdParent, parentContributionMeasureId)) {
              double parent = parentContributionRetrievalResult.readDouble(rowIdParent, parentContributionMeasureId);
              double current = currentContributionAggregatesRetrievalResult.readDouble(rowId, relativeContributionMeasureId);
              // For example, a parent of 200 and a relative contribution of 0.25 give 50.
              double value = parent * current;
              int point = retriever.addPoint(pointReader);
              retriever.writeDouble(point, value);
            }
          }
          // Returning true keeps the iteration going over every point.
          return true;
        });
  }

  /**
   * Falls back to the location itself when there is no analysis hierarchy or no parent.
   */
  private ILocation getParentLocationAnalysisHierarchy(IPointLocationReader location, @Nullable IHierarchyInfo currentHierarchyInfo, LocationComparisonContext context) {
    if (currentHierarchyInfo == null) {
      return location;
    }
    ILocation parentLocation = LocationUtil.parentLocation(location, currentHierarchyInfo);
    // At or above the original location, the value is paired with itself, as in the parent
    // prefetcher's no-remapping branch.
    if (parentLocation == null || context.isAboveOrEqualToOriginalLocation(location)) {
      return location;
    }
    return parentLocation;
  }

  /**
   * Inner class so it can use the enclosing pivot, measuresProvider and underlyingMeasure.
   */
  @AllArgsConstructor
  public class PrefetcherRelativeContribution implements IPrefetcher<Void> {

    /** Name of the prefetcher */
    private final String name;

    @Override
    public Collection<? extends IPrefetchRequest<Void>> computePrefetches(ILocation location, ICubeFilter cubeFilter) {
      // Built with the same arguments and query cache as in PrefetcherParentLocation for this
      // location and filter.
      LocationComparisonContext locationComparisonContext = LocationComparisonContext.getOrCreate(
          pivot,
          location,
          cubeFilter,
          getQueryCache());
      IHierarchyInfo hierarchyInfoToCompare = locationComparisonContext.hierarchyInfoToCompare();
      ILevelInfo levelInfoToCompare = locationComparisonContext.levelInfoToCompare();
      IMeasureMember relativeContributionMeasure = measuresProvider.getMeasure(underlyingMeasure);
      Object defaultMember = locationComparisonContext.defaultMember();
      // Places the default member on the compared hierarchy; the rest of the location is kept.
      ILocation modifiedLocation = getDefaultLocationOnHierarchyToCompare(
          location,
          hierarchyInfoToCompare,
          levelInfoToCompare,
          defaultMember);
      // Carries no context, hence the Void type.
      return List.of(new PrefetchRequest(modifiedLocation, cubeFilter, List.of(relativeContributionMeasure)));
    }

    private static ILocation getDefaultLocationOnHierarchyToCompare(
        ILocation location,
        IHierarchyInfo hierarchyInfoToCompare,
        ILevelInfo levelInfoToCompare,
        Object defaultMember) {
      // Ordinal minus one is the same shift used for the analysis hierarchy in
      // PrefetcherParentLocation.
      return LocationUtil.createLocationBuilder(location)
          .setCoordinate(
              hierarchyInfoToCompare.getOrdinal() - 1,
              levelInfoToCompare.getOrdinal(),
              defaultMember)
          .build();
    }

    public String getName() {
      return name;
    }
  }

  @AllArgsConstructor
  public class PrefetcherParentLocation implements IPrefetcher<LocationComparisonContext> {

    /** Name of the prefetcher */
    private final String name;

    @Override
    public Collection<? extends IPrefetchRequest<LocationComparisonContext>> computePrefetches(ILocation location, ICubeFilter cubeFilter) {
      List<IPrefetchRequest<LocationComparisonContext>> prefetchRequests = new ArrayList<>();
      LocationComparisonContext locationComparisonContext = LocationComparisonContext.getOrCreate(
          pivot,
          location,
          cubeFilter,
          getQueryCache());
      IHierarchyInfo analysisHierarchyInfo = locationComparisonContext.analysisHierarchyInfo();
      String nameParentMeasure;
      ILocation parentToCompareLocation;
      // Remapping is only needed below the original location and only when an analysis hierarchy
      // exists.
      if (!locationComparisonContext.isAboveOrEqualToOriginalLocation(location) && analysisHierarchyInfo != null) {
        IHierarchyInfo hierarchyInfoToCompare = locationComparisonContext.hierarchyInfoToCompare();
        ILevelInfo levelInfoToCompare = locationComparisonContext.levelInfoToCompare();
        // Steps one level up on the analysis hierarchy.
        ILocation parentCurrentLocation = getParentLocationAnalysisHierarchy(location, analysisHierarchyInfo);
        Object defaultMember = locationComparisonContext.defaultMember();
        parentToCompareLocation = getDefaultMemberHierarchyToCompare(
            parentCurrentLocation,
            hierarchyInfoToCompare,
            levelInfoToCompare,
            defaultMember);
        // Take the chain original, then child, then grandchild. For the grandchild, the parent is
        // the child, which is below the original, so this measure is requested there. That request
        // reads the underlying measure at the original, so the result is underlying(original) ×
        // rel(child) × rel(grandchild).
        if (locationComparisonContext.isAboveOrEqualToOriginalLocation(parentToCompareLocation)) {
          nameParentMeasure = AbsoluteContribution.this.underlyingMeasure;
        } else {
          nameParentMeasure = AbsoluteContribution.this.name;
        }
      } else {
        // Above or equal to the original location, or without analysis hierarchy: no remapping
        nameParentMeasure = AbsoluteContribution.this.underlyingMeasure;
        parentToCompareLocation = location;
      }
      IMeasureMember measureToConsider = AbsoluteContribution.this.measuresProvider.getMeasure(nameParentMeasure);
      // The context travels in the request so compute can reach it through getContext.
      IPrefetchRequest<LocationComparisonContext> request = new PrefetchRequest<>(parentToCompareLocation, cubeFilter, List.of(measureToConsider), locationComparisonContext);
      prefetchRequests.add(request);
      return prefetchRequests;
    }

    private static ILocation getParentLocationAnalysisHierarchy(
        ILocation location,
        IHierarchyInfo analysisHierarchyInfo) {
      int analysisHierarchyOrdinal = analysisHierarchyInfo.getOrdinal() - 1;
      // At depth 1 there is no higher level to step to, so the location is kept.
      if (location.getLevelDepth(analysisHierarchyOrdinal) == 1) {
        return location;
      } else {
        return LocationUtil.parentLocation(location, analysisHierarchyOrdinal);
      }
    }

    /**
     * Same remapping as in PrefetcherRelativeContribution, applied here to the parent location.
     */
    private static ILocation getDefaultMemberHierarchyToCompare(
        ILocation location,
        IHierarchyInfo hierarchyInfoToCompare,
        ILevelInfo levelInfoToCompare,
        Object defaultMember) {
      return LocationUtil.createLocationBuilder(location)
          .setCoordinate(
              hierarchyInfoToCompare.getOrdinal() - 1,
              levelInfoToCompare.getOrdinal(),
              defaultMember)
          .build();
    }

    public String getName() {
      return name;
    }
  }
}
