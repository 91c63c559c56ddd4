// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.intf.api.cube;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotDescription;
import java.util.List;

/** A cube. */
public interface IActivePivot {

	String getId();

	IContext getContext();

	/** The hierarchies by ordinal; the measures hierarchy is at 0. */
	List<? extends IHierarchy> getHierarchies();

	IActivePivotDescription getDescription();
}
