// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.intf.api.cube.hierarchy;

/** A measure. */
public interface IMeasureMember extends IMember {

	/** The type of the measure's values. */
	int getDataType();
}
