// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.intf.api.postprocessing;

import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import java.util.Properties;

/** A measure computed from other measures, created from the registry by its plugin key. */
public interface IPostProcessor {

	/** The plugin key. */
	String getType();

	void init(Properties properties) throws IxdaRoException;
}
