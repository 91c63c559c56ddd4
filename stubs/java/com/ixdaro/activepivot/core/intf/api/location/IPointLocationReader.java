// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.intf.api.location;

/** Reads a point location while iterating; its state may change with the iteration. */
public interface IPointLocationReader extends ILocation {

	/** A location holding the current point, unaffected by the iteration. */
	ILocation asImmutable();
}
