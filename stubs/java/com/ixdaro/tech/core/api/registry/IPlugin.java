// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.tech.core.api.registry;

import java.util.Collection;

/** The values registered for one plugin interface. */
public interface IPlugin<I> {

	/** Every value of the plugin. */
	<V extends I> Collection<V> values();

	/** The value registered under {@code key}, or null. */
	I valueOf(Object key);
}
