// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.intf.api.location;

/** Visits locations with their index; returns {@code false} to stop. */
@FunctionalInterface
public interface ILocationProcedure {

	boolean execute(ILocation location, int index);
}
