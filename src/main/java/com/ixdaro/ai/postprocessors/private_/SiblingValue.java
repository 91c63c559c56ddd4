/*
 * Computes a sibling value of the underlying measure by delegating to one of two strategies,
 * disaggregation or exclusion filter, chosen once when the prefetchers are built.
 * Underlying-measure initialization records the first measure, which output typing and strategy
 * selection then read. The chosen strategy supplies the sibling prefetcher, the output aggregation
 * and the per-location computation. The strategy field stays null until initializePrefetchers
 * runs.
 */
package com.ixdaro.ai.postprocessors.private_;

import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.AAdvancedPostProcessor;
import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.UnderlyingMeasuresPrefetcher;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAdvancedAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetcher;
import com.ixdaro.activepivot.core.intf.api.postprocessing.PostProcessorInitializationException;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IAggregatedMeasure;
import com.ixdaro.activepivot.core.intf.internal.postprocessing.IOutputAggregationPostProcessor;
import com.ixdaro.ai.postprocessors.private_.contextservice.ContextValueRetrieverUtils;
import com.ixdaro.tech.aggregation.api.IGenericAggregation;
import com.ixdaro.tech.aggregation.internal.AggregationRemovalSupport;
import com.ixdaro.tech.aggregation.internal.AggregationZero;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.internal.util.ArrayUtil;

import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

/**
 * Post-processor computing a sibling value of the underlying measure, by disaggregation when the
 * aggregation allows it and by an exclusion filter otherwise.
 */
public class SiblingValue extends AAdvancedPostProcessor
    implements IOutputAggregationPostProcessor {

  /** ID of the plugin */
  public static final String PLUGIN_KEY = "MEMBER_FILTERING";

  /**
   * Name of the second prefetcher, which requests only the first underlying measure, alongside
   * whatever the strategy prefetches.
   */
  protected static final String EXISTING_MEMBER_PREFETCHER = "EXISTING_MEMBER_PREFETCHER";

  private String underlyingMeasure;

  /**
   * Set only in initializePrefetchers; getOutputAggregation and compute dereference it.
   */
  private ISiblingValueStrategy strategy;

  /**
   * Constructor.
   *
   * @param name            the {@link SiblingValue} plugin name.
   * @param creationContext creation context to use.
   */
  public SiblingValue(String name, IPostProcessorCreationContext creationContext) {
    super(name, creationContext);
  }

  @Override
  protected int computeOutputType(Properties properties) {
    // The result keeps the underlying measure's data type, so underlyingMeasure must already be
    // set here.
    return getMeasuresProvider().getMeasure(underlyingMeasure).getDataType();
  }

  @Override
  protected List<String> initializeUnderlyingMeasures(final Properties properties) throws PostProcessorInitializationException {
    final List<String> measureList = super.initializeUnderlyingMeasures(properties);
    // List.getFirst throws NoSuchElementException if no underlying measure is configured, so an
    // empty list fails initialization here.
    this.underlyingMeasure = measureList.getFirst();
    return measureList;
  }

  @Override
  protected Set<Class<? extends IContextValue>> initializeContextDependencies(
      Properties properties) {
    return ContextValueRetrieverUtils.initializeContextDependencies(
        super.initializeContextDependencies(properties));
  }

  @Override
  protected List<IPrefetcher<?>> initializePrefetchers(Properties properties) {
    // Creates prefetchers using the strategy
    this.strategy = createStrategy();
    // The strategy is created before its prefetcher is requested, because createSiblingPrefetcher
    // is called on the new instance.
    return ArrayUtil.mutableList(new IPrefetcher<?>[] {
        this.strategy.createSiblingPrefetcher(),
        new UnderlyingMeasuresPrefetcher(
            EXISTING_MEMBER_PREFETCHER, this.measuresProvider, new String[] {this.underlyingMeasures.getFirst()})});
  }

  @Override
  public Optional<IGenericAggregation> getOutputAggregation() {
    // Whatever aggregation the chosen strategy reports is exposed as this post-processor's output
    // aggregation.
    return strategy.getOutputAggregation();
  }

  @Override
  public void compute(final ILocation location, IAdvancedAggregatesRetriever retriever) {

    // The strategy reads all prefetched data from the retriever and writes the results itself.
    this.strategy.compute(retriever);
  }

  @Override
  public String getType() {
    return PLUGIN_KEY;
  }

  private ISiblingValueStrategy createStrategy() {
    // Disaggregation needs all four checks to pass: an aggregated measure, native removal support
    // for its aggregation, a non-array data type, and a zero defined for the aggregation and field
    // types. For example, a measure that is not an IAggregatedMeasure fails the first check.
    final boolean disaggregable =
        getMeasuresProvider().getMeasure(this.underlyingMeasure) instanceof IAggregatedMeasure aggregatedMeasure
            && AggregationRemovalSupport.of(aggregatedMeasure.getAggregationFunction())
                    == AggregationRemovalSupport.NATIVE
            && !Types.isArray(aggregatedMeasure.getDataType())
            && AggregationZero.of(
                    aggregatedMeasure.getAggregationFunction(),
                    aggregatedMeasure.getFieldTypes())
                .isPresent();
    // Any failed check falls back to the exclusion-filter strategy.
    return disaggregable
        ? new SiblingValueByDisaggregation(this.pivot, this.measuresProvider, this.underlyingMeasure)
        : new SiblingValueByExclusionFilter(this.pivot, this.measuresProvider, this.underlyingMeasure);
  }
}
