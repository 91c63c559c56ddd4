package com.ixdaro.ai.autoexplain.private_.measures;

import com.ixdaro.activepivot.copper.private_.PropertiesCodec;
import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.impl.api.description.impl.PostProcessorDescription;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.ai.autoexplain.avinternal.measures.AutoExplainUserProperties;
import com.ixdaro.ai.autoexplain.private_.service.utils.LoggerUtils;
import com.ixdaro.ai.autoexplain.private_.utils.MeasureNameUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Utility class providing methods to describe intermediate measures in Auto-Explain.<br>
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class MeasureDescriptionUtils {

	public static final String DESCRIPTION = "description";

	/**
	 * Builds a MEMBER_FILTERING post-processor over the single compared measure. Its name comes
	 * from MeasureNameUtils so the relative contribution description can refer to it by the same
	 * name.
	 */
	public static IMeasureMemberDescription getSiblingDescription(String cubeName, AutoExplainUserProperties.AutoExplainConfiguration autoExplainConfiguration, String measureToCompare) {
		final String nameMeasure = MeasureNameUtils.getSiblingMeasureName(cubeName, autoExplainConfiguration);
		// Each call creates a fresh Properties, so separate descriptions never write into the same
		// properties object.
		final PropertiesCodec codec = new PropertiesCodec(new Properties());
		codec.writeUnderlyingMeasures(Collections.singletonList(measureToCompare))
				.write(DESCRIPTION, "Created by Auto-explain");
		return new PostProcessorDescription(nameMeasure, "MEMBER_FILTERING", codec.getTarget());
	}

	/**
	 * Same pattern as the sibling description, with a PARENT_VALUE post-processor. cubeConfig must
	 * be the configuration given to the other builders so the derived names line up.
	 */
	public static IMeasureMemberDescription getParentDescription(String cubeName, AutoExplainUserProperties.AutoExplainConfiguration cubeConfig, String measureToCompare) {
		final String nameMeasure = MeasureNameUtils.getParentMeasureName(cubeName, cubeConfig);
		final PropertiesCodec codec = new PropertiesCodec(new Properties());
		codec.writeUnderlyingMeasures(Collections.singletonList(measureToCompare))
				.write(DESCRIPTION, "Created by Auto-explain");
		return new PostProcessorDescription(nameMeasure, "PARENT_VALUE", codec.getTarget());
	}

	public static IMeasureMemberDescription getRelativeContributionDescription(String cubeName, AutoExplainUserProperties.AutoExplainConfiguration autoExplainConfiguration, String measureToCompare) {
		final String nameParentMeasure = MeasureNameUtils.getParentMeasureName(cubeName, autoExplainConfiguration);
		final String nameSiblingMeasure = MeasureNameUtils.getSiblingMeasureName(cubeName, autoExplainConfiguration);
		final String nameRelativeContributionMeasure = MeasureNameUtils.getRelativeContributionMeasureName(cubeName, autoExplainConfiguration);
		final PropertiesCodec codec = new PropertiesCodec(new Properties());
		// The underlying measures are passed in this order: compared measure, parent, sibling. The
		// parent and sibling names are derived as in the two builders above, so those measures
		// must be described for the same cube and configuration.
		codec.writeUnderlyingMeasures(List.of(measureToCompare, nameParentMeasure, nameSiblingMeasure))
				.write(DESCRIPTION, "Created by Auto-explain");
		return new PostProcessorDescription(nameRelativeContributionMeasure, "RELATIVE_CONTRIBUTION", codec.getTarget());
	}

	public static IMeasureMemberDescription getAbsoluteContributionDescription(String cubeName, AutoExplainUserProperties.AutoExplainConfiguration autoExplainConfiguration) {
		final String nameRelativeContributionMeasure = MeasureNameUtils.getRelativeContributionMeasureName(cubeName, autoExplainConfiguration);
		final String nameAbsoluteContributionMeasure = MeasureNameUtils.getAbsoluteContributionMeasureName(cubeName, autoExplainConfiguration);
		final PropertiesCodec codec = new PropertiesCodec(new Properties());
		// Depends only on the relative contribution measure, by name, so that measure has to exist
		// alongside this one.
		codec.writeUnderlyingMeasures(List.of(nameRelativeContributionMeasure))
				.write(DESCRIPTION, "Created by Auto-explain");
		return new PostProcessorDescription(nameAbsoluteContributionMeasure, "ABSOLUTE_CONTRIBUTION", codec.getTarget());
	}

	/**
	 * Retrieves the description of the Distinct measure. The goal of this measure is to count the distinct number of members of the following level under the given hierarchy and level depth.
	 * {@link com.ixdaro.activepivot.core.impl.internal.postprocessing.measure.impl.aggregable.leafcount.impl.LeafCountPostProcessor for the aggregation.}
	 *
	 * @param pivot                      the concerned cube
	 * @param currentLevelDepthInHierarchy the current level reached in the drill-up of the given hierarchy
	 * @param measureToCompare           the name of the measure to compute the count, or null to use the default measures of the cube
	 * @return the description of the distinct measure that will be created, or null if the hierarchy has no level at this depth
	 */
	@Nullable
	public static IMeasureMemberDescription getDistinctMeasureDescription(IActivePivotVersion pivot, Map.Entry<HierarchyIdentifier, Integer> currentLevelDepthInHierarchy, String measureToCompare) {
		final String cubeName = pivot.getId();
		final String measureName = MeasureNameUtils.buildDistinctMeasureName(cubeName, currentLevelDepthInHierarchy);
		final List<String> underlyingMeasures;
		if (measureToCompare != null) {
			underlyingMeasures = List.of(measureToCompare);
		} else {
			// With no compared measure, counts are taken over the cube's default measures.
			// Arrays.asList gives a fixed-size view of that array.
			underlyingMeasures = Arrays.asList(pivot.getDescription().getMeasuresDescription().getDefaultMeasures());
		}
		final LevelIdentifier levelIdentifier = retrieveLevelIdentifierFromHierarchyToLevelDepth(pivot, currentLevelDepthInHierarchy);
		// Checked before any properties are built, so nothing is created for a depth past the
		// hierarchy's last level. Callers must handle the null.
		if (levelIdentifier == null) {
			return null;
		}
		final PropertiesCodec codec = new PropertiesCodec(new Properties());
		// leafLevels receives the level's description string, not the identifier object.
		codec
				.write("leafLevels", levelIdentifier.toDescription())
				.writeUnderlyingMeasures(underlyingMeasures)
				.write("skipDataMembers", true);
		return new PostProcessorDescription(measureName, "LEAF_COUNT", codec.getTarget());
	}

	/**
	 * Retrieves the {@link LevelIdentifier} associated with the given hierarchy identified by its level depth.
	 *
	 * @param pivot                        the concerned cube
	 * @param currentHierarchyToLevelDepth the current hierarchy with the current depth in this hierarchy
	 * @return the level identifier that is found to be associated with the given hierarchy and level, or null if the depth exceeds the hierarchy's levels
	 */
	@Nullable
	public static LevelIdentifier retrieveLevelIdentifierFromHierarchyToLevelDepth(IActivePivotVersion pivot, Map.Entry<HierarchyIdentifier, Integer> currentHierarchyToLevelDepth) {
		final HierarchyIdentifier hierarchyIdentifier = currentHierarchyToLevelDepth.getKey();
		final int levelOrdinal = currentHierarchyToLevelDepth.getValue();
		// The cast assumes an axis hierarchy; any other kind throws ClassCastException.
		final IAxisHierarchy hierarchy = (IAxisHierarchy) HierarchiesUtil.getHierarchy(pivot, hierarchyIdentifier);
		final List<ILevelInfo> hierarchyLevels = hierarchy.getLevels();
		// The depth is a zero-based index into the levels. Example: with 3 levels, depths 0 to 2
		// return an identifier and depth 3 returns null. A negative depth passes this check and
		// fails in get.
		if (levelOrdinal < hierarchyLevels.size()) {
			return hierarchy.getLevels().get(levelOrdinal).getIdentifier();
		} else {
			// The message is built by a supplier, so the concatenation runs only when debug
			// logging is enabled.
			LoggerUtils.LOGGER_AUTOEXPLAIN.atDebug().log(() -> "The hierarchy " + hierarchyIdentifier.toDescription() + " has been drilled down to its maximum depth " + hierarchyLevels.size() + ".");
			return null;
		}
	}
}
