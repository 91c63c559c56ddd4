// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.atoti.server.base.private_.spring.plugins;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The installed {@link SpringSourcePlugin}s. */
public final class SpringSourcePluginRegistry {

	private static final List<SpringSourcePlugin> PLUGINS = new CopyOnWriteArrayList<>();

	private SpringSourcePluginRegistry() {}

	public static void register(final SpringSourcePlugin plugin) {
		if (!PLUGINS.contains(plugin)) {
			PLUGINS.add(plugin);
		}
	}

	public static void clear(final SpringSourcePlugin plugin) {
		PLUGINS.remove(plugin);
	}

	/** The registered plugins, in registration order. */
	public static List<SpringSourcePlugin> getPlugins() {
		return List.copyOf(PLUGINS);
	}
}
