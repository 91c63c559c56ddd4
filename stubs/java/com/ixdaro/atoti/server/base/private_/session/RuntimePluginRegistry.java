// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.atoti.server.base.private_.session;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The installed {@link RuntimePlugin}s. */
public final class RuntimePluginRegistry {

	private static final List<RuntimePlugin> PLUGINS = new CopyOnWriteArrayList<>();

	private RuntimePluginRegistry() {}

	public static void register(final RuntimePlugin plugin) {
		if (!PLUGINS.contains(plugin)) {
			PLUGINS.add(plugin);
		}
	}

	public static void clear(final RuntimePlugin plugin) {
		PLUGINS.remove(plugin);
	}

	/** The registered plugins, in registration order. */
	public static List<RuntimePlugin> getPlugins() {
		return List.copyOf(PLUGINS);
	}
}
