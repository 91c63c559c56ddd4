// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.impl.internal.context.impl;

/** Names the context value that denies a user every member of a cube. */
public final class NoAccessCubeFilterTranslator {

	/** The property key of that context value. */
	public static final String KEY = "noAccessCubeFilter";

	private NoAccessCubeFilterTranslator() {
	}
}
