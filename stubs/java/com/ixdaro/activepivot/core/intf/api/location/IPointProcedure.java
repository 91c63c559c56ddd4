// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.intf.api.location;

/** Visits point locations with their row; returns {@code false} to stop. */
@FunctionalInterface
public interface IPointProcedure {

	boolean execute(IPointLocationReader point, int row);
}
