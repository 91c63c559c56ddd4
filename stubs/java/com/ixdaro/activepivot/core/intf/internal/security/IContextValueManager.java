// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.intf.internal.security;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.tech.core.api.security.ISecurityFacade;

/** Holds the context values each user set on each cube. */
public interface IContextValueManager {

	<T extends IContextValue> T getContextValue(String pivotId, Class<T> contextInterface);

	void setContextValue(String pivotId, IContextValue contextValue);

	void removeContextValue(String pivotId, Class<? extends IContextValue> contextInterface);

	ISecurityFacade getSecurityFacade();
}
