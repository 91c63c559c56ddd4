package com.ixdaro.ai.autoexplain.private_.measures;

import java.util.List;

/**
 * The pair of all contribution measures for a given measure.
 * @param relative the name of the relative contribution measure to the given measure
 * @param absolute the name of the absolute contribution measure to the given measure
 */
public record ContributionMeasures(String relative, String absolute) {

	/**
	 * Returns the list of the names of the measures in a specific order, as the one desired for the API for the UI.
	 * @return the list of contribution measures names.
	 */
	public List<String> toUiFormat() {
		// Relative comes first, then absolute. List.of rejects nulls, so both names must be set.
		return List.of(relative, absolute);
	}
}
