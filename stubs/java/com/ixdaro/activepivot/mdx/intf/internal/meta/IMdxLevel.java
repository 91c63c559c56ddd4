// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.mdx.intf.internal.meta;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;

/** A level of a hierarchy, as the MDX engine sees it. */
public interface IMdxLevel {

	/** @return the level of the cube behind this one */
	ILevelInfo getLevelInfo();
}
