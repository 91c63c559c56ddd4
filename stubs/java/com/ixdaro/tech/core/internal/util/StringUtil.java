// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.tech.core.internal.util;

public final class StringUtil {

	private StringUtil() {}

	/** The Levenshtein distance between the two strings. */
	public static int distanceLevenshtein(final String a, final String b) {
		int[] previous = new int[b.length() + 1];
		int[] current = new int[b.length() + 1];
		for (int j = 0; j <= b.length(); j++) {
			previous[j] = j;
		}
		for (int i = 1; i <= a.length(); i++) {
			current[0] = i;
			for (int j = 1; j <= b.length(); j++) {
				final int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
				current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost);
			}
			final int[] swap = previous;
			previous = current;
			current = swap;
		}
		return previous[b.length()];
	}
}
