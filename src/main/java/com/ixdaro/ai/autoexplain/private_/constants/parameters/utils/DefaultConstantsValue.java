package com.ixdaro.ai.autoexplain.private_.constants.parameters.utils;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Regroups the default values for the parameters of Auto-explain, the values that are taken by default when no value has been declared in Spring or in the request's Json.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class DefaultConstantsValue {

	/**
	 * These apply only when neither Spring nor the request's Json sets a value. Changing one
	 * alters every request that omits that parameter.
	 */
	public static final int DEFAULT_MAX_DEPTH = 15;
	/**
	 * Evaluates to 1e-6, that is 0.000001.
	 */
	public static final double DEFAULT_MIN_VARIATION_THRESHOLD = Math.pow(10, -6);
	public static final double DEFAULT_MAX_ENTROPY = 0.4;
	public static final double DEFAULT_MIN_PERCENTAGE_RELATIVE_CONTRIBUTION = 10;
	public static final double DEFAULT_MIN_PERCENTAGE_ABSOLUTE_CONTRIBUTION = 1;
	public static final int DEFAULT_MAX_DISTINCT_HIERARCHIES = 10;
	public static final boolean DEFAULT_INCLUDE_OPPOSITE_CONTRIBUTORS = false;
	public static final int DEFAULT_MAX_MEMBERS_PER_LEVEL = -1;
	public static final String DISCLAIMER = "disclaimer";
	public static final String SUMMARY = "summary";

}
