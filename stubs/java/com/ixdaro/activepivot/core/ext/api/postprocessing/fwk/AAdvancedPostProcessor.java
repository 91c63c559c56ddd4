// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.ext.api.postprocessing.fwk;

import com.ixdaro.activepivot.copper.private_.PropertiesCodec;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAdvancedAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessor;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetcher;
import com.ixdaro.activepivot.core.intf.api.postprocessing.PostProcessorInitializationException;
import com.ixdaro.activepivot.core.intf.api.query.IQueryCache;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Base of post-processors that declare prefetchers and compute from the prefetched values. {@link
 * #init(Properties)} reads, in order, the underlying measures, the output type, the context
 * dependencies and the prefetchers.
 */
public abstract class AAdvancedPostProcessor implements IPostProcessor {

	/** The property naming the output type, e.g. {@code double}. */
	public static final String OUTPUT_TYPE = "outputType";

	/** The measure's name. */
	protected final String name;

	/** The cube the measure belongs to. */
	protected final IActivePivot pivot;

	/** Gives the cube's measures. */
	protected final IMeasuresProvider measuresProvider;

	/** The underlying measures, in the order of the properties. */
	protected List<String> underlyingMeasures;

	protected Properties properties;

	protected int outputType;

	protected Set<Class<? extends IContextValue>> contextDependencies;

	protected List<IPrefetcher<?>> prefetchers;

	protected AAdvancedPostProcessor(final String name, final IPostProcessorCreationContext creationContext) {
		this.name = name;
		this.pivot = creationContext.getActivePivot();
		this.measuresProvider = creationContext.getMeasuresProvider();
	}

	@Override
	public void init(final Properties properties) throws IxdaRoException {
		this.properties = properties;
		this.underlyingMeasures = initializeUnderlyingMeasures(properties);
		this.outputType = computeOutputType(properties);
		this.contextDependencies = initializeContextDependencies(properties);
		this.prefetchers = initializePrefetchers(properties);
	}

	/** Reads the comma-separated {@link PropertiesCodec#UNDERLYING_MEASURES} property. */
	protected List<String> initializeUnderlyingMeasures(final Properties properties)
			throws PostProcessorInitializationException {
		final String value = properties.getProperty(PropertiesCodec.UNDERLYING_MEASURES, "");
		final List<String> measures = new ArrayList<>();
		for (final String measure : value.split(",")) {
			if (!measure.isBlank()) {
				measures.add(measure.trim());
			}
		}
		if (measures.isEmpty()) {
			throw new PostProcessorInitializationException(
					"The post-processor " + name + " has no " + PropertiesCodec.UNDERLYING_MEASURES + ".");
		}
		return measures;
	}

	/** The type named by the {@link #OUTPUT_TYPE} property, else that of the first underlying measure. */
	protected int computeOutputType(final Properties properties) {
		final String type = properties.getProperty(OUTPUT_TYPE);
		return type == null
				? measuresProvider.getMeasure(underlyingMeasures.getFirst()).getDataType()
				: switch (type) {
					case "int" -> Types.TYPE_INT;
					case "long" -> Types.TYPE_LONG;
					case "float" -> Types.TYPE_FLOAT;
					case "double" -> Types.TYPE_DOUBLE;
					default -> Types.TYPE_OBJECT;
				};
	}

	/** The context values the computation reads; a mutable set. */
	protected Set<Class<? extends IContextValue>> initializeContextDependencies(final Properties properties) {
		return new HashSet<>();
	}

	/** By default, one prefetcher of the underlying measures at the computed location. */
	protected List<IPrefetcher<?>> initializePrefetchers(final Properties properties) {
		return new ArrayList<>(List.of(new UnderlyingMeasuresPrefetcher(
				name, measuresProvider, underlyingMeasures.toArray(String[]::new))));
	}

	/** Computes the measure from the prefetched values and writes them in the retriever. */
	public abstract void compute(ILocation location, IAdvancedAggregatesRetriever retriever);

	public String getName() {
		return name;
	}

	public int getOutputType() {
		return outputType;
	}

	public Set<Class<? extends IContextValue>> getContextDependencies() {
		return contextDependencies;
	}

	public List<IPrefetcher<?>> getPrefetchers() {
		return prefetchers;
	}

	public IMeasuresProvider getMeasuresProvider() {
		return measuresProvider;
	}

	/** The cache of the running query, or {@code null}. */
	public IQueryCache getQueryCache() {
		return pivot.getContext().get(IQueryCache.class);
	}
}
