// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.dist.impl.avinternal.distribution;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;

/** A pivot whose data lives on other members of the cluster. */
public interface IDistributedActivePivot extends IActivePivot {
}
