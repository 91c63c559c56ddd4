/*
 * Resolves each parameter of an Auto-explain run from up to three sources, taking the first value
 * that is not null. Each parameter has two overloads. The first takes the request's JSON
 * parameters and the Spring constants configuration. For all but includeOppositeContributors, it
 * checks the configuration, then the JSON, then the compiled default. The second takes only the
 * configuration and falls back straight to the default. All overloads delegate to the generic
 * retrieveConstants helpers and keep no state, so calls can come in any order.
 */
package com.ixdaro.ai.autoexplain.private_.constants.parameters.utils;

import static com.ixdaro.ai.autoexplain.private_.constants.parameters.utils.DefaultConstantsValue.DEFAULT_INCLUDE_OPPOSITE_CONTRIBUTORS;
import static com.ixdaro.ai.autoexplain.private_.constants.parameters.utils.DefaultConstantsValue.DEFAULT_MAX_DEPTH;
import static com.ixdaro.ai.autoexplain.private_.constants.parameters.utils.DefaultConstantsValue.DEFAULT_MAX_DISTINCT_HIERARCHIES;
import static com.ixdaro.ai.autoexplain.private_.constants.parameters.utils.DefaultConstantsValue.DEFAULT_MAX_ENTROPY;
import static com.ixdaro.ai.autoexplain.private_.constants.parameters.utils.DefaultConstantsValue.DEFAULT_MAX_MEMBERS_PER_LEVEL;
import static com.ixdaro.ai.autoexplain.private_.constants.parameters.utils.DefaultConstantsValue.DEFAULT_MIN_PERCENTAGE_ABSOLUTE_CONTRIBUTION;
import static com.ixdaro.ai.autoexplain.private_.constants.parameters.utils.DefaultConstantsValue.DEFAULT_MIN_PERCENTAGE_RELATIVE_CONTRIBUTION;
import static com.ixdaro.ai.autoexplain.private_.constants.parameters.utils.DefaultConstantsValue.DEFAULT_MIN_VARIATION_THRESHOLD;

import com.ixdaro.ai.autoexplain.avinternal.measures.AutoExplainUserProperties;
import com.ixdaro.ai.autoexplain.private_.rest.JsonAutoExplainParameters;

import java.util.Objects;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Utility api to retrieve the parameters of an execution of Auto-explain.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class AutoExplainParametersUtils {

	/**
	 * Spring configuration outranks the request. With config maxDepth 5 and JSON maxDepth 8 the
	 * result is 5. With config null and JSON 8 it is 8. With both null it is DEFAULT_MAX_DEPTH,
	 * 15. Both arguments must be non-null, since each is dereferenced before any null check.
	 */
	public static int getMaxDepth(JsonAutoExplainParameters jsonAutoExplainParameters, AutoExplainUserProperties.ConstantsConfig constantsConfig) {
		// The boxed Integer result is unboxed to int. The default constant is autoboxed and never
		// null, so this unboxing cannot fail.
		return retrieveConstants(constantsConfig.getMaxDepth(), jsonAutoExplainParameters.maxDepth(), DEFAULT_MAX_DEPTH);
	}

	/**
	 * Used when no request parameters are available; a null configured value yields the default.
	 */
	public static int getMaxDepth(AutoExplainUserProperties.ConstantsConfig constantsConfig) {
		return retrieveConstants(constantsConfig.getMaxDepth(), DEFAULT_MAX_DEPTH);
	}

	public static double getMinVariationThreshold(JsonAutoExplainParameters jsonAutoExplainParameters, AutoExplainUserProperties.ConstantsConfig constantsConfig) {
		return retrieveConstants(constantsConfig.getMinVariationThreshold(), jsonAutoExplainParameters.minVariationThreshold(), DEFAULT_MIN_VARIATION_THRESHOLD);
	}

	public static double getMinVariationThreshold(AutoExplainUserProperties.ConstantsConfig constantsConfig) {
		return retrieveConstants(constantsConfig.getMinVariationThreshold(), DEFAULT_MIN_VARIATION_THRESHOLD);
	}

	public static double getMaxEntropy(JsonAutoExplainParameters jsonAutoExplainParameters, AutoExplainUserProperties.ConstantsConfig constantsConfig) {
		return retrieveConstants(constantsConfig.getMaxEntropy(), jsonAutoExplainParameters.maxEntropy(), DEFAULT_MAX_ENTROPY);
	}

	public static double getMaxEntropy(AutoExplainUserProperties.ConstantsConfig constantsConfig) {
		return retrieveConstants(constantsConfig.getMaxEntropy(), DEFAULT_MAX_ENTROPY);
	}

	public static double getMinPercentageRelativeContribution(JsonAutoExplainParameters jsonAutoExplainParameters, AutoExplainUserProperties.ConstantsConfig constantsConfig) {
		return retrieveConstants(constantsConfig.getMinPercentageRelativeContribution(), jsonAutoExplainParameters.minPercentageRelativeContribution(), DEFAULT_MIN_PERCENTAGE_RELATIVE_CONTRIBUTION);
	}

	public static double getMinPercentageRelativeContribution(AutoExplainUserProperties.ConstantsConfig constantsConfig) {
		return retrieveConstants(constantsConfig.getMinPercentageRelativeContribution(), DEFAULT_MIN_PERCENTAGE_RELATIVE_CONTRIBUTION);
	}

	public static double getMinPercentageAbsoluteContribution(JsonAutoExplainParameters jsonAutoExplainParameters, AutoExplainUserProperties.ConstantsConfig constantsConfig) {
		return retrieveConstants(constantsConfig.getMinPercentageAbsoluteContribution(), jsonAutoExplainParameters.minPercentageAbsoluteContribution(), DEFAULT_MIN_PERCENTAGE_ABSOLUTE_CONTRIBUTION);
	}

	public static double getMinPercentageAbsoluteContribution(AutoExplainUserProperties.ConstantsConfig constantsConfig) {
		return retrieveConstants(constantsConfig.getMinPercentageAbsoluteContribution(), DEFAULT_MIN_PERCENTAGE_ABSOLUTE_CONTRIBUTION);
	}

	public static int getMaxDistinctHierarchies(JsonAutoExplainParameters jsonAutoExplainParameters, AutoExplainUserProperties.ConstantsConfig constantsConfig) {
		return retrieveConstants(constantsConfig.getMaxDistinctHierarchies(), jsonAutoExplainParameters.maxDistinctHierarchies(), DEFAULT_MAX_DISTINCT_HIERARCHIES);
	}

	public static int getMaxDistinctHierarchies(AutoExplainUserProperties.ConstantsConfig constantsConfig) {
		return retrieveConstants(constantsConfig.getMaxDistinctHierarchies(), DEFAULT_MAX_DISTINCT_HIERARCHIES);
	}

	/**
	 * Unlike the other two-source getters, the request's JSON value is checked before the Spring
	 * configuration. So JSON false with config true gives false, and
	 * DEFAULT_INCLUDE_OPPOSITE_CONTRIBUTORS (false) applies only when both are null.
	 */
	public static boolean getIncludeOppositeContributors(JsonAutoExplainParameters jsonAutoExplainParameters, AutoExplainUserProperties.ConstantsConfig constantsConfig) {
		return retrieveConstants(jsonAutoExplainParameters.includeOppositeContributors(), constantsConfig.getIncludeOppositeContributors(), DEFAULT_INCLUDE_OPPOSITE_CONTRIBUTORS);
	}

	public static boolean getIncludeOppositeContributors(AutoExplainUserProperties.ConstantsConfig constantsConfig) {
		return retrieveConstants(constantsConfig.getIncludeOppositeContributors(), DEFAULT_INCLUDE_OPPOSITE_CONTRIBUTORS);
	}

	/**
	 * The default here is -1, so callers receive -1 when neither the configuration nor the request
	 * sets a value.
	 */
	public static int getMaxMembersPerLevel(JsonAutoExplainParameters jsonAutoExplainParameters, AutoExplainUserProperties.ConstantsConfig constantsConfig) {
		return retrieveConstants(constantsConfig.getMaxMembersPerLevel(), jsonAutoExplainParameters.maxMembersPerLevel(), DEFAULT_MAX_MEMBERS_PER_LEVEL);
	}

	public static int getMaxMembersPerLevel(AutoExplainUserProperties.ConstantsConfig constantsConfig) {
		return retrieveConstants(constantsConfig.getMaxMembersPerLevel(), DEFAULT_MAX_MEMBERS_PER_LEVEL);
	}

	/**
	 * The argument order sets the precedence and only null counts as absent. An explicit false,
	 * zero or negative value from an earlier source therefore still overrides the later ones.
	 */
	private static <T> T retrieveConstants(T firstChoice, T secondChoice, T defaultValue) {
		if (firstChoice != null) {
			return firstChoice;
		} else if (secondChoice != null) {
			return secondChoice;
		} else {
			return defaultValue;
		}
	}

	/**
	 * Objects.requireNonNullElse returns the first argument when it is non-null, otherwise the
	 * second. It throws NullPointerException only if both are null, which the non-null defaults
	 * passed by the getters above rule out.
	 */
	private static <T> T retrieveConstants(T springDeclaredProperties, T defaultValue) {
		return Objects.requireNonNullElse(springDeclaredProperties, defaultValue);
	}

}
