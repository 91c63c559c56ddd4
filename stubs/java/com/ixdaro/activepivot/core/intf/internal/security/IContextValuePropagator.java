// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.intf.internal.security;

/** Installs the current user's context values on the cubes for the current thread, and removes them. */
public interface IContextValuePropagator {

	void setUserContext();

	void clearUserContext();
}
