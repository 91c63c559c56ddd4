// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.intf.api.cube;

import java.util.Map;

/** Holds the schemas, catalogs and cubes of the server. */
public interface IActivePivotManager {

	Map<String, ? extends IActivePivotSchema> getSchemas();

	Map<String, ? extends ICatalog> getCatalogs();

	/** The cubes by id. */
	Map<String, IMultiVersionActivePivot> getActivePivots();

	/** The cube of this id, or {@code null} when none. */
	IMultiVersionActivePivot getActivePivot(String pivotId);
}
