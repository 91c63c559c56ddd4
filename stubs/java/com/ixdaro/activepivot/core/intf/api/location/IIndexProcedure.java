// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.intf.api.location;

/** Visits indices; returns {@code false} to stop. */
@FunctionalInterface
public interface IIndexProcedure {

	boolean execute(int index);
}
