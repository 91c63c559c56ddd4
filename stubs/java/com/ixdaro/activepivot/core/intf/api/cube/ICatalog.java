// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.intf.api.cube;

import java.util.Collection;

/** A catalog: a named group of cubes. */
public interface ICatalog {

	/** The ids of the catalog's cubes. */
	Collection<String> getActivePivots();
}
