// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.impl.internal.cube;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotSchema;
import com.ixdaro.tech.core.api.agent.IAgent;

/** A schema with its life-cycle. */
public interface IInternalActivePivotSchema extends IActivePivotSchema {

	IAgent.State getStatus();
}
