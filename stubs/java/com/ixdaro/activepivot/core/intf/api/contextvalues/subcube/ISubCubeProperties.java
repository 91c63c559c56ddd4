// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.intf.api.contextvalues.subcube;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;

public interface ISubCubeProperties extends IContextValue {
}
