// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.intf.api.cube.hierarchy;

/** A member of a hierarchy. */
public interface IMember {

	String getName();
}
