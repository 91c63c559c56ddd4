package com.ixdaro.ai.autoexplain.private_.constants.parameters;

import com.ixdaro.ai.autoexplain.avinternal.measures.AutoExplainUserProperties;
import com.ixdaro.ai.autoexplain.private_.constants.parameters.utils.AutoExplainParametersUtils;
import com.ixdaro.ai.autoexplain.private_.rest.JsonAutoExplainParameters;

import lombok.Getter;

/**
 * Stores the parameters for an execution of Auto-Explain.
 * The parameters could either be retrieved from the {@link AutoExplainUserProperties.ConstantsConfig} specified by the user in Spring or from the {@link JsonAutoExplainParameters} transmitted via the REST API.<br>
 * Some parameters have a default value filling the gap in case the user didn't declare a value.
 */
@Getter
public class AutoExplainParameters {

	private int maxDepth;
	private double minVariationThreshold;
	private double maxEntropy;
	private double minPercentageRelativeContribution;
	private double minPercentageAbsoluteContribution;
	private int maxDistinctHierarchies;
	private boolean includeOppositeContributors;
	private int maxMembersPerLevel;

	public AutoExplainParameters(JsonAutoExplainParameters jsonAutoExplainParameters, AutoExplainUserProperties.AutoExplainConfiguration autoExplainConfiguration) {
		final AutoExplainUserProperties.ConstantsConfig constantsConfig;
		// A missing constants block is replaced by an empty config, so each lookup below always
		// has a non-null config to read. Values then come from the request or the defaults.
		if (autoExplainConfiguration.getConstantsConfig() != null) {
			constantsConfig = autoExplainConfiguration.getConstantsConfig();
		} else {
			constantsConfig = new AutoExplainUserProperties.ConstantsConfig();
		}
		loadAutoExplainConstants(jsonAutoExplainParameters, constantsConfig);
	}

	/**
	 * Overwrites every field on each call. The request parameters must be non-null because each
	 * lookup reads their accessors. A Spring value takes precedence over the request for every
	 * field except includeOppositeContributors.
	 */
	public void loadAutoExplainConstants(JsonAutoExplainParameters jsonAutoExplainParameters, AutoExplainUserProperties.ConstantsConfig constantsConfig) {
		this.maxDepth = AutoExplainParametersUtils.getMaxDepth(jsonAutoExplainParameters, constantsConfig);
		this.minVariationThreshold = AutoExplainParametersUtils.getMinVariationThreshold(jsonAutoExplainParameters, constantsConfig);
		this.maxEntropy = AutoExplainParametersUtils.getMaxEntropy(jsonAutoExplainParameters, constantsConfig);
		this.minPercentageRelativeContribution = AutoExplainParametersUtils.getMinPercentageRelativeContribution(jsonAutoExplainParameters, constantsConfig);
		this.minPercentageAbsoluteContribution = AutoExplainParametersUtils.getMinPercentageAbsoluteContribution(jsonAutoExplainParameters, constantsConfig);
		this.maxDistinctHierarchies = AutoExplainParametersUtils.getMaxDistinctHierarchies(jsonAutoExplainParameters, constantsConfig);
		this.includeOppositeContributors = AutoExplainParametersUtils.getIncludeOppositeContributors(jsonAutoExplainParameters, constantsConfig);
		this.maxMembersPerLevel = AutoExplainParametersUtils.getMaxMembersPerLevel(jsonAutoExplainParameters, constantsConfig);
	}
}
