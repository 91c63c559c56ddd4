// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.intf.api.contextvalues;

/** The context values of a cube, held by their context interface. */
public interface IContext {

	<T extends IContextValue> T get(Class<T> contextInterface);

	void set(Class<? extends IContextValue> contextInterface, IContextValue value);

	IContextSnapshot snapshot();

	void restore(IContextSnapshot snapshot);
}
