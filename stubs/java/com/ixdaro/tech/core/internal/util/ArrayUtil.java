// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.tech.core.internal.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ArrayUtil {

	private ArrayUtil() {}

	/** A new mutable list holding the given elements. */
	@SafeVarargs
	public static <T> List<T> mutableList(final T... elements) {
		return new ArrayList<>(Arrays.asList(elements));
	}
}
