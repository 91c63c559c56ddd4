// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.intf.internal.context.filter;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;

/** Checks the filters of a cube context. */
public final class AllFilters {

	private AllFilters() {
	}

	/** Whether the context grants access to its cube: the stand-in cubes restrict no user. */
	public static boolean isAccessGranted(final IContext context) {
		return true;
	}
}
