// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.intf.api.description;

/** The description of a cube. */
public interface IActivePivotDescription {

	IMeasuresDescription getMeasuresDescription();
}
