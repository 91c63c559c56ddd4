// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.intf.api.postprocessing;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;

/** Gives the measures of a cube by name. */
public interface IMeasuresProvider {

	IMeasureMember getMeasure(String name);
}
