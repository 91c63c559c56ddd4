// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.intf.api.description;

/** The description of a cube's measures. */
public interface IMeasuresDescription {

	/** The measures queried when a query names none. */
	String[] getDefaultMeasures();
}
