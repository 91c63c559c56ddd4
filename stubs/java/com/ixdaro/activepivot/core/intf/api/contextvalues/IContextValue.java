// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.intf.api.contextvalues;

import java.io.Serializable;

/** A value held by a cube context, stored under its context interface. */
public interface IContextValue extends Serializable {

	Class<? extends IContextValue> getContextInterface();
}
