// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.intf.api.description;

/** The description of an MDX element (calculated member, named set, KPI). */
public interface IMdxElementDescription {

	String getUniqueName();
}
