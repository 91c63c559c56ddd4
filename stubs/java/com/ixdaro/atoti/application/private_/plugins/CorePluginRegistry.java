// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.atoti.application.private_.plugins;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The installed {@link CorePlugin}s. */
public final class CorePluginRegistry {

	private static final List<CorePlugin> PLUGINS = new CopyOnWriteArrayList<>();

	private CorePluginRegistry() {}

	public static void register(final CorePlugin plugin) {
		if (!PLUGINS.contains(plugin)) {
			PLUGINS.add(plugin);
		}
	}

	public static void clear(final CorePlugin plugin) {
		PLUGINS.remove(plugin);
	}

	/** The registered plugins, in registration order. */
	public static List<CorePlugin> getPlugins() {
		return List.copyOf(PLUGINS);
	}
}
