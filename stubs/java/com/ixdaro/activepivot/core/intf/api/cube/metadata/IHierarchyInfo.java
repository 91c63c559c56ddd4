// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.intf.api.cube.metadata;

/** The metadata of a hierarchy. */
public interface IHierarchyInfo {

	HierarchyIdentifier getIdentifier();

	/** The hierarchy's index among the cube's hierarchies; the measures hierarchy is 0. */
	int getOrdinal();

	boolean isVirtual();
}
