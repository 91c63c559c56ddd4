// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.intf.api.contextvalues;

/** A snapshot of a context's values, restored with {@link IContext#restore(IContextSnapshot)}. */
public interface IContextSnapshot {
}
