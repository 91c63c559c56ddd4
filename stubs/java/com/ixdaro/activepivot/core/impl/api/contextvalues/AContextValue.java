// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.impl.api.contextvalues;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;

/** Base class of context values. */
public abstract class AContextValue implements IContextValue {

	private static final long serialVersionUID = 1L;
}
