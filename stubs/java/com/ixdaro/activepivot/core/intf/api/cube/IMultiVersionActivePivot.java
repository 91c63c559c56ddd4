// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.intf.api.cube;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;

/** A cube with all its versions. */
public interface IMultiVersionActivePivot {

	String getId();

	IContext getContext();

	/** The latest version of the master branch. */
	IActivePivotVersion getHead();

	/** The latest version of the given branch. */
	IActivePivotVersion getHead(String branch);
}
