// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.impl.internal.context.impl;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import java.util.List;

/** Snapshots and fills cube contexts. */
public final class ContextUtils {

	private ContextUtils() {
	}

	/** A snapshot of the context's values, to restore later. */
	public static IContextSnapshot snapshotUserContext(final IContext context) {
		return context.snapshot();
	}

	/**
	 * Sets the values in the context under their context interface.
	 *
	 * @param override whether a value replaces one already set under the same interface
	 */
	public static void applyContextValues(
			final IContext context, final List<? extends IContextValue> contextValues, final boolean override) {
		for (final IContextValue contextValue : contextValues) {
			final Class<? extends IContextValue> contextInterface = contextValue.getContextInterface();
			if (override || context.get(contextInterface) == null) {
				context.set(contextInterface, contextValue);
			}
		}
	}
}
