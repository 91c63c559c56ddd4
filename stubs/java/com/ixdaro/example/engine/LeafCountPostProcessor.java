// Example host's cube engine (stand-in for the host server's built-in LEAF_COUNT post-processor).
package com.ixdaro.example.engine;

import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.AAdvancedPostProcessor;
import com.ixdaro.activepivot.core.impl.internal.postprocessing.PostProcessorUtils;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAdvancedAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetchRequest;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * The number (a Long) of distinct members of the {@code leafLevels} (comma separated level
 * descriptions) below each point where the underlying measures have a value.
 */
public class LeafCountPostProcessor extends AAdvancedPostProcessor {

	public static final String PLUGIN_KEY = "LEAF_COUNT";
	public static final String LEAF_LEVELS = "leafLevels";

	private List<LevelIdentifier> leafLevels;

	public LeafCountPostProcessor(final String name, final IPostProcessorCreationContext creationContext) {
		super(name, creationContext);
	}

	@Override
	public void init(final Properties properties) throws IxdaRoException {
		properties.setProperty(OUTPUT_TYPE, "long");
		super.init(properties);
		leafLevels = Arrays.stream(properties.getProperty(LEAF_LEVELS, "").split(","))
				.filter(level -> !level.isBlank())
				.map(level -> LevelIdentifier.fromDescription(level.trim()))
				.toList();
	}

	@Override
	public void compute(final ILocation location, final IAdvancedAggregatesRetriever retriever) {
		final IPrefetchRequest<?> request = PostProcessorUtils.getOnlyPrefetchRequest(retriever, name);
		final IAggregatesRetrievalResult underlying = retriever.retrieveAggregates(request);
		final int[] measureIds = underlyingMeasures.stream().mapToInt(underlying::getMeasureId).toArray();
		underlying.forEachPoint(measureIds, (point, row) -> {
			retriever.write(retriever.addPoint(point), ((Cube) pivot).countLeaves(point, request.getFilter(), leafLevels));
			return true;
		});
	}

	@Override
	public String getType() {
		return PLUGIN_KEY;
	}
}
