package com.ixdaro.ai.postprocessors.private_;

import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.AAdvancedPostProcessor;
import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.api.postprocessing.PrefetchRequest;
import com.ixdaro.activepivot.core.impl.internal.cellset.impl.PointListRetrievalResult;
import com.ixdaro.activepivot.core.impl.internal.postprocessing.PostProcessorUtils;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAdvancedAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetchRequest;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetcher;
import com.ixdaro.activepivot.core.intf.internal.location.IPointLocationList;
import com.ixdaro.ai.postprocessors.private_.contextservice.ContextValueRetrieverUtils;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.api.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Post-processor computing the relative contribution between two members of a compared hierarchy.
 */
public class RelativeContribution extends AAdvancedPostProcessor {

  public static final String PLUGIN_KEY = "RELATIVE_CONTRIBUTION";

  /* Constants used as prefetcher names. */
  public static final String CONTRIBUTION_MEMBER0 = "CONTRIBUTION_MEMBER0";
  public static final String CONTRIBUTION_MEMBER1 = "CONTRIBUTION_MEMBER1";

  /**
   * Value of 1 written by {@link RelativeContribution} when the point is above or equal to the
   * original location or no analysis hierarchy is set
   */
  public static final double ONE = 1.0;

  /* The parent measure. */
  private String nameParentMeasure;
  /* The sibling measure. */
  private String nameSiblingMeasure;

  private String underlyingMeasure;

  /**
   * Constructor.
   *
   * @param name                  Name of the {@link RelativeContribution} post processor
   * @param creationContext       Post processor creation context
   */
  public RelativeContribution(
      String name,
      IPostProcessorCreationContext creationContext) {
    // The output type is forced to double before super.init reads the properties, whatever the
    // caller configured, because compute writes only doubles.
    super(name, creationContext);
  }

  @Override
  public void init(Properties properties) throws IxdaRoException {
    properties.setProperty("outputType", "double");
    super.init(properties);

    // Retrieves underlying measures in the right order
    this.underlyingMeasure = this.underlyingMeasures.getFirst();
    // Underlying measures are positional: 0 is the measure prefetched where the contribution is
    // fixed at 1, 1 is the parent, and 2 is the sibling. A list shorter than three makes List.get
    // throw here.
    this.nameParentMeasure = this.underlyingMeasures.get(1);
    this.nameSiblingMeasure = this.underlyingMeasures.get(2);
  }

  @Override
  protected List<IPrefetcher<?>> initializePrefetchers(Properties properties) {
    // Prefetcher 0 targets the left compared member and prefetcher 1 the right one. compute reads
    // each result back under these two names.
    final IPrefetcher<?> prefetcherSpecificMember0 =
        new PrefetcherSpecificMember(CONTRIBUTION_MEMBER0, 0);
    final IPrefetcher<?> prefetcherSpecificMember1 =
        new PrefetcherSpecificMember(CONTRIBUTION_MEMBER1, 1);
    return List.of(prefetcherSpecificMember0, prefetcherSpecificMember1);
  }

  @Override
  protected Set<Class<? extends IContextValue>> initializeContextDependencies(
      Properties properties) {
    return ContextValueRetrieverUtils.initializeContextDependencies(
        super.initializeContextDependencies(properties));
  }

  @Override
  public void compute(ILocation location, final IAdvancedAggregatesRetriever retriever) {
    /* Get the prefetched location comparison context. */
    final LocationComparisonContext locationComparisonContext =
        (LocationComparisonContext) PostProcessorUtils.getOnlyPrefetchRequest(retriever, CONTRIBUTION_MEMBER0).getContext();

    // The context comes from the member-0 request only. Each prefetcher always returns exactly one
    // request, which getOnlyPrefetchRequest relies on.
    final IHierarchyInfo hierarchyInfoToCompare = locationComparisonContext.hierarchyInfoToCompare();
    final ILevelInfo levelInfoToCompare = locationComparisonContext.levelInfoToCompare();
    final Pair<Object, Object> membersToCompare = locationComparisonContext.membersToCompare();
    /* Initialize a default member on the hierarchy to compare. */
    final Object defaultMember = locationComparisonContext.defaultMember();
    /* The hierarchy of the member used in the comparison. */
    final IAxisHierarchy hierarchyToCompare = locationComparisonContext.hierarchyToCompare();

    /* Retrieve prefetched data for both "specific member" prefetchers. */
    final IAggregatesRetrievalResult retrievalMember1 = retriever.retrieveAggregates(CONTRIBUTION_MEMBER1);
    final IAggregatesRetrievalResult retrievalMember0 = retriever.retrieveAggregates(CONTRIBUTION_MEMBER0);

    /* Get Location list of the contribution calculation. */
    List<ILocation> pointsToProcess = getPointsToProcess(
        retrievalMember0,
        retrievalMember1,
        hierarchyToCompare,
        levelInfoToCompare,
        defaultMember
    );

    // Each point is either a member-0 result point or a member-1 point with the compared
    // coordinate reset to the default member. See getPointsToProcess.
    pointsToProcess.forEach(
        pointReader -> {
          final int point = retriever.addPoint(pointReader);

          // The current point is above or equal to the original location OR no analysis hierarchy is set
          if (locationComparisonContext.isAboveOrEqualToOriginalLocation(pointReader)
              || locationComparisonContext.analysisHierarchy() == null) {
            // For these locations the prefetchers request only the underlying measure. Its value
            // is never read; the point simply gets 1.
            retriever.write(point, ONE);
          } else {
            //STEP 1: retrieve the sibling and parent value for the current member
            double parentMeasureMember0 = getMeasureValue(
                retrievalMember0,
                pointReader,
                this.nameParentMeasure
            );
            // A missing row, a missing measure or a null cell all read as 0.0, so an absent member
            // counts as zero.
            double siblingMeasureMember0 = getMeasureValue(
                retrievalMember0,
                pointReader,
                this.nameSiblingMeasure
            );

            //STEP 2: find location for comparison member using current pointReader
            final ILocation pointReaderMember1 = getLocationMember1FromMember0(
                pointReader,
                hierarchyInfoToCompare,
                levelInfoToCompare,
                membersToCompare
            );

            // retrieve the sibling and parent value for the comparison member
            double siblingMeasureMember1 = getMeasureValue(
                retrievalMember1,
                pointReaderMember1,
                this.nameSiblingMeasure
            );
            // The member-1 location is the member-0 point with the compared coordinate replaced by
            // the right member. This is the same location prefetcher 1 requested.
            double parentMeasureMember1 = getMeasureValue(
                retrievalMember1,
                pointReaderMember1,
                this.nameParentMeasure
            );

            // A zero parent variation has no defined ratio, so the cell is left empty.
            if (parentMeasureMember1 == parentMeasureMember0) {
              return;
            }

            // One minus the ratio of the sibling variation to the parent variation
            final Object contributionValue = ONE -
                (
                    (siblingMeasureMember1 - siblingMeasureMember0) /
                        (parentMeasureMember1 - parentMeasureMember0)
                );

            // write the result into the post processed measure column
            retriever.write(point, contributionValue);
          }
        }
    );
  }

  /**
   * Get the measure value of interest
   *
   * @param contributionRetrievalResult
   * @param pointReader
   * @param measure name of the measure
   * @return the measure value
   */
  private double getMeasureValue(
      final IAggregatesRetrievalResult contributionRetrievalResult,
      final ILocation pointReader,
      final String measure) {
    double value = 0.0;
    // Without this check, getRow could return -1 for an unknown location, and that would be used
    // as a row id.
    if (retrievalContainLocation(pointReader, contributionRetrievalResult)) {
      final int rowId = contributionRetrievalResult.getRow(pointReader);
      if (contributionRetrievalResult.hasValuesForMeasure(measure)) {
        final int measureId = contributionRetrievalResult.getMeasureId(measure);
        value = getValue(contributionRetrievalResult, measureId, rowId);
      }
    }
    return value;
  }

  /**
   * Checks if the retriever contains the given location
   *
   * @param location
   * @param retrieval
   * @return {@code true} if the location exists in retrieval
   */
  private static boolean retrievalContainLocation(
      final ILocation location,
      final IAggregatesRetrievalResult retrieval) {
    // getRow returns -1 when the location has no row in the result.
    return retrieval.getRow(location) != -1 && !retrieval.isEmpty();
  }

  /**
   * Creates a new location for member1 using the member0 location
   *
   * @param location
   * @param hierarchyInfoToCompare
   * @param levelInfoToCompare
   * @param membersToCompare
   * @return the new location
   */
  private static ILocation getLocationMember1FromMember0(
      final ILocation location,
      final IHierarchyInfo hierarchyInfoToCompare,
      final ILevelInfo levelInfoToCompare,
      final Pair<Object, Object> membersToCompare) {

    // The compared coordinate is addressed at ordinal - 1, as in the prefetcher and
    // getPointsToProcess. All three must use the same offset, or the built locations will not
    // match the prefetched rows.
    return LocationUtil.createLocationBuilder(location)
        .setCoordinate(
            hierarchyInfoToCompare.getOrdinal() - 1,
            levelInfoToCompare.getOrdinal(),
            membersToCompare.getRight()
        ).build();
  }

  public String getType() {
    return PLUGIN_KEY;
  }

  /**
   * Creates the list of point to process.
   *
   * @param contributionMember0RetrievalResult
   * @param contributionMember1RetrievalResult
   * @param hierarchyToCompare
   * @param levelInfoToCompare
   * @param defaultMember
   * @return the list of locations
   */
  private List<ILocation> getPointsToProcess(
      final IAggregatesRetrievalResult contributionMember0RetrievalResult,
      final IAggregatesRetrievalResult contributionMember1RetrievalResult,
      final IAxisHierarchy hierarchyToCompare,
      final ILevelInfo levelInfoToCompare,
      final Object defaultMember) {
    // Both results must be PointListRetrievalResult; any other implementation makes these casts
    // throw ClassCastException.
    final IPointLocationList pointsMember0 = ((PointListRetrievalResult) contributionMember0RetrievalResult).getPointsList();
    final IPointLocationList pointsMember1 = ((PointListRetrievalResult) contributionMember1RetrievalResult).getPointsList();
    final List<ILocation> pointsToProcess = new ArrayList<>();

    // We get the points from the member0 and member1 results
    // In the following loop, we create, for each point of member1, a parent location by setting
    // the coordinate of the compared hierarchy to defaultMember.
    // Then we add this location to pointsToProcess iff it is not found in member0 results,
    // i.e. if the corresponding location parent has not yet been added to pointsToProcess.

    final IHierarchyInfo hierarchyInfoToCompare = hierarchyToCompare.getHierarchyInfo();

    // Every member-0 point is kept as is. asImmutable is used so the stored location does not
    // depend on the point object passed to the callback.
    pointsMember0.forEachPoint(
        (point, i) -> pointsToProcess.add(point.asImmutable())
    );

    pointsMember1.forEachPoint((point, i) -> {
      final ILocation locationParent = LocationUtil.createLocationBuilder(
              point)
          .setCoordinate(hierarchyInfoToCompare.getOrdinal() - 1,
              levelInfoToCompare.getOrdinal(), defaultMember)
          .build();
      // Only member-0 results are checked, so this drops member-1 parents that member 0 already
      // covers.
      if (contributionMember0RetrievalResult.getRow(locationParent) == -1) {
        pointsToProcess.add(locationParent);
      }
      // Returning true keeps forEachPoint iterating over all member-1 points.
      return true;
    });
    return pointsToProcess;
  }

  protected Double getValue(IAggregatesRetrievalResult retrievalResult, int measureId, int rowId) {
    // Null cells read as 0.0, so missing data behaves as a zero value in the contribution formula.
    if (!retrievalResult.isNull(rowId, measureId)) {
      return retrievalResult.readDouble(rowId, measureId);
    } else {
      return 0.0;
    }
  }

  /**
   * Prefetcher that generates a prefetch request for the specific member.
   */
  @RequiredArgsConstructor
  private class PrefetcherSpecificMember implements IPrefetcher<LocationComparisonContext> {

    @Override
    public Collection<? extends IPrefetchRequest<LocationComparisonContext>> computePrefetches(final ILocation location,
        final ICubeFilter cubeFilter) {
      // STEP 1: retrieve the location comparison context
      final LocationComparisonContext locationComparisonContext = LocationComparisonContext.getOrCreate(
          RelativeContribution.this.pivot,
          location,
          cubeFilter,
          RelativeContribution.this.getQueryCache()
      );

      // STEP 2: get the hierarchy to compare
      final IHierarchyInfo hierarchyInfoToCompare = locationComparisonContext.hierarchyInfoToCompare();
      final ILevelInfo levelInfoToCompare = locationComparisonContext.levelInfoToCompare();
      // STEP 2.1: retrieve the members to compare on the hierarchy to compare
      final Pair<Object, Object> membersToCompare = locationComparisonContext.membersToCompare();

      // STEP 3: create the prefetch request for the relative contribution
      final List<IPrefetchRequest<LocationComparisonContext>> prefetchRequests = new ArrayList<>();

      // STEP 4: choose the member handled by this prefetcher
      final Object consideredMember;

      // Any index other than 0 selects the right member.
      if (this.idxMember == 0) {
        consideredMember = membersToCompare.getLeft();
      } else {
        consideredMember = membersToCompare.getRight();
      }

      final IMeasureMember underlyingMeasureMember = RelativeContribution.this.measuresProvider
          .getMeasure(RelativeContribution.this.underlyingMeasure);

      // STEP 5: if the point is above or equal to the original location or no analysis hierarchy is set
      // then it is enough to request the underlying measure for the original point (then the "compute" method will do the rest).
      if (locationComparisonContext.isAboveOrEqualToOriginalLocation(location)
          || locationComparisonContext.analysisHierarchy() == null) {

        // The original location is requested unchanged with only the underlying measure. This
        // keeps compute's point list and the written value of 1 aligned with that location.
        prefetchRequests.add(
            new PrefetchRequest(
                location,
                cubeFilter,
                List.of(underlyingMeasureMember),
                locationComparisonContext
            )
        );
      } else {
        // The parent and sibling measures are needed at the location where hierarchyToCompare == consideredMember.
        // The two prefetchers together cover member0 and member1.

        final IMeasureMember parentMeasure = RelativeContribution.this.measuresProvider.getMeasure(RelativeContribution.this.nameParentMeasure);
        final IMeasureMember siblingMeasure = RelativeContribution.this.measuresProvider.getMeasure(
            RelativeContribution.this.nameSiblingMeasure);

        // The compared coordinate is replaced by this prefetcher's member, so each prefetcher
        // reads parent and sibling at its own member.
        final ILocation modifiedLocation = setMemberOnHierarchyToCompare(
            location,
            hierarchyInfoToCompare,
            levelInfoToCompare,
            consideredMember
        );
        prefetchRequests.add(
            new PrefetchRequest(
                modifiedLocation,
                cubeFilter,
                List.of(parentMeasure, siblingMeasure),
                locationComparisonContext
            )
        );
      }
      // STEP 6: return prefetching requests
      return prefetchRequests;
    }

    /**
     * Sets the considered member on the hierarchy to compare of a location.
     *
     * @param location               The current location.
     * @param hierarchyInfoToCompare The {@link IHierarchyInfo hierarchy} to compare.
     * @param levelInfoToCompare     The {@link ILevelInfo level} to compare.
     * @param member                 The {@link Object member} to set.
     * @return The edited location.
     */
    private static ILocation setMemberOnHierarchyToCompare(
        final ILocation location,
        final IHierarchyInfo hierarchyInfoToCompare,
        final ILevelInfo levelInfoToCompare,
        final Object member) {

      // STEP 1: simply set the chosen member on its hierarchy for this location
      return LocationUtil.createLocationBuilder(location)
          .setCoordinate(
              hierarchyInfoToCompare.getOrdinal() - 1,
              levelInfoToCompare.getOrdinal(),
              member
          ).build();

    }

    /**
     * Lombok builds the constructor from the final fields in declaration order (name, idxMember),
     * matching the calls in initializePrefetchers. Reordering these fields swaps the arguments.
     */
    @Getter
    private final String name;

    private final int idxMember;

  }

}
