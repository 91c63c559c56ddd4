// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.intf.api.cube.hierarchy;

public interface IDimension {

	/** The name of the dimension holding the versions. */
	String EPOCH_DIMENSION_NAME = "Epoch";
}
