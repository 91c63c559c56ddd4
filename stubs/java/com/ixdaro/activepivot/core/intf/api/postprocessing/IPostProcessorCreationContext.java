// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.intf.api.postprocessing;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;

/** What a post-processor is created with. */
public interface IPostProcessorCreationContext {

	IActivePivot getActivePivot();

	IMeasuresProvider getMeasuresProvider();
}
