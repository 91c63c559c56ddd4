/*
 * Holds user-set auto-explain settings as a mutable tree: a list of per-cube entries, each with
 * one configuration that bundles numeric thresholds, measure naming strings and hierarchy include
 * and exclude lists. Hierarchies are stored as plain dimension and hierarchy name pairs and turned
 * into HierarchyIdentifier objects only when the identifier getters are called. Lombok generates
 * accessors, equals and hashCode. Copy constructors duplicate nested config objects, but list and
 * map contents stay shared with the source.
 */
package com.ixdaro.ai.autoexplain.avinternal.measures;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.NoArgsConstructor;

/** Class holding the properties for measures that, if needed, must be set by the user.*/
@Data
public final class AutoExplainUserProperties {
	/**
	 * Has no initialiser, so it stays null until set, unlike the nested configuration fields
	 * below.
	 */
	private List<CubeConfig> cubeConfigs;

	@NoArgsConstructor
	@Data
	public static final class CubeConfig {
		private String cubeName;
		/**
		 * Starts as a default configuration, so a CubeConfig built with no arguments never holds
		 * null here unless a setter puts it there.
		 */
		private AutoExplainConfiguration autoExplainConfiguration = new AutoExplainConfiguration();

		/**
		 * A null configuration in the source becomes a fresh default one rather than null, so the
		 * copy is always usable even when the source is not.
		 */
		public CubeConfig(CubeConfig source) {
			this.cubeName = source.cubeName;
			this.autoExplainConfiguration = source.autoExplainConfiguration == null ? new AutoExplainConfiguration() : new AutoExplainConfiguration(
					source.autoExplainConfiguration
			);
		}
	}

	@NoArgsConstructor
	@Data
	public static final class AutoExplainConfiguration {
		private ConstantsConfig constantsConfig = new ConstantsConfig();
		private MeasureNamingConfig measureNamingConfig = new MeasureNamingConfig();

		/**
		 * Null here means the list was never given. The identifier getter keeps that null apart
		 * from an empty list.
		 */
		private List<HierarchyDescription> excludedHierarchies;

		private Map<String, List<HierarchyDescription>> excludedMeasureHierarchies;

		private List<HierarchyDescription> includedHierarchies;

		private Map<String, List<HierarchyDescription>> includedMeasureHierarchies;

		public AutoExplainConfiguration(AutoExplainConfiguration source) {
			this.constantsConfig = source.constantsConfig == null ? new ConstantsConfig() : new ConstantsConfig(
					source.constantsConfig
			);
			this.measureNamingConfig = source.measureNamingConfig == null ? new MeasureNamingConfig() : new MeasureNamingConfig(
					source.measureNamingConfig
			);
			// Null lists and maps stay null, unlike the nested configs, which fall back to
			// defaults. The copies are shallow: HierarchyDescription elements are shared, and each
			// map value is the same list object as in the source.
			this.excludedHierarchies = source.excludedHierarchies == null ? null : new ArrayList<>(source.excludedHierarchies);
			this.excludedMeasureHierarchies = source.excludedMeasureHierarchies == null ? null : new HashMap<>(source.excludedMeasureHierarchies);
			this.includedHierarchies = source.includedHierarchies == null ? null : new ArrayList<>(source.includedHierarchies);
			this.includedMeasureHierarchies = source.includedMeasureHierarchies == null ? null : new HashMap<>(source.includedMeasureHierarchies);
		}

		/**
		 * Builds a new ArrayList on each call, so changing the result does not touch the stored
		 * descriptions.
		 */
		public List<HierarchyIdentifier> getExcludedHierarchyIdentifiers() {
			if (this.excludedHierarchies == null) {
				return null;
			}
			return this.excludedHierarchies.stream()
					.map(HierarchyDescription::toHierarchyIdentifier)
					.collect(Collectors.toCollection(ArrayList::new));
		}

		public Map<String, List<HierarchyIdentifier>> getExcludedMeasureHierarchyIdentifiers() {
			if (this.excludedMeasureHierarchies == null) {
				return null;
			}
			// Converts each list value element by element, for example {"m": [d1, d2]} becomes
			// {"m": [id1, id2]}. Keys come from a map, so they cannot clash in toMap. A null list
			// value stops the call with a NullPointerException.
			return this.excludedMeasureHierarchies.entrySet().stream()
					.collect(Collectors.toMap(
							Map.Entry::getKey,
							entry -> entry.getValue().stream()
									.map(HierarchyDescription::toHierarchyIdentifier)
									.collect(Collectors.toCollection(ArrayList::new))
					));
		}

		public List<HierarchyIdentifier> getIncludedHierarchyIdentifiers() {
			if (this.includedHierarchies == null) {
				return null;
			}
			return this.includedHierarchies.stream()
					.map(HierarchyDescription::toHierarchyIdentifier)
					.collect(Collectors.toCollection(ArrayList::new));
		}

		public Map<String, List<HierarchyIdentifier>> getIncludedMeasureHierarchyIdentifiers() {
			if (this.includedMeasureHierarchies == null) {
				return null;
			}
			return this.includedMeasureHierarchies.entrySet().stream()
					.collect(Collectors.toMap(
							Map.Entry::getKey,
							entry -> new ArrayList<>(entry.getValue().stream().map(HierarchyDescription::toHierarchyIdentifier)
									.collect(Collectors.toCollection(ArrayList::new)))
					));
		}

	}

	@Data
	public static final class MeasureNamingConfig {
		private String parent;
		private String sibling;
		private String marginal;
		private String relativeContribution;
		private String absoluteContribution;
		private String parentVariation;

		/**
		 * Sets fixed default names, so a naming config built with no arguments has no null fields.
		 */
		public MeasureNamingConfig() {
			this.parent = "PARENT";
			this.sibling = "SIBLING";
			this.marginal = "MARGINAL";
			this.relativeContribution = "RELATIVE_CONTRIBUTION";
			this.absoluteContribution = "ABSOLUTE_CONTRIBUTION";
			this.parentVariation = "PARENT_VARIATION";
		}

		public MeasureNamingConfig(MeasureNamingConfig source) {
			this.parent = source.parent;
			this.sibling = source.sibling;
			this.marginal = source.marginal;
			this.relativeContribution = source.relativeContribution;
			this.absoluteContribution = source.absoluteContribution;
			this.parentVariation = source.parentVariation;
		}
	}

	/**
	 * Every field is a boxed type with no default, so null stands for a value the user did not
	 * set.
	 */
	@NoArgsConstructor
	@Data
	public static final class ConstantsConfig {
		/** The maximum depth of the drill down tree */
		private Integer maxDepth;
		/** The minimum absolute parent variation to drill down into a node */
		private Double minVariationThreshold;
		/** The maximum entropy of a node to consider it for drill down */
		private Double maxEntropy;
		/** The minimum contribution percentage to the total contribution is necessary to continue the drill down */
		private Double minPercentageRelativeContribution;
		/** The minimum contribution percentage to the total contribution is necessary to continue the drill down */
		private Double minPercentageAbsoluteContribution;
		/** The maximum number of distinct hierarchies to consider in the drill down */
		private Integer maxDistinctHierarchies;
		/** Whether to include opposite contributors in the drill down */
		private Boolean includeOppositeContributors;
		/** The maximum number of members to return per level in the comparison */
		private Integer maxMembersPerLevel;

		/**
		 * Copies the field references. The boxed values are immutable, so the copy cannot change
		 * the source through them.
		 */
		public ConstantsConfig(ConstantsConfig source) {
			this.maxDepth = source.maxDepth;
			this.minVariationThreshold = source.minVariationThreshold;
			this.maxEntropy = source.maxEntropy;
			this.minPercentageRelativeContribution = source.minPercentageRelativeContribution;
			this.minPercentageAbsoluteContribution = source.minPercentageAbsoluteContribution;
			this.maxDistinctHierarchies = source.maxDistinctHierarchies;
			this.includeOppositeContributors = source.includeOppositeContributors;
			this.maxMembersPerLevel = source.maxMembersPerLevel;
		}
	}

	@NoArgsConstructor
	@Data
	public static final class HierarchyDescription {
		private String dimensionName;
		private String hierarchyName;

		/**
		 * Creates a new identifier on each call from the two names as they are, including null
		 * names.
		 */
		public HierarchyIdentifier toHierarchyIdentifier() {
			return new HierarchyIdentifier(dimensionName, hierarchyName);
		}
	}
}
