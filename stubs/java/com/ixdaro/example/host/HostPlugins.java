// The example host (stand-in for the host server, which is not served): installs the registry's plugins.
package com.ixdaro.example.host;

import com.ixdaro.atoti.application.internal.ICoreSession;
import com.ixdaro.atoti.application.internal.plugins.Plugin;
import com.ixdaro.atoti.application.private_.plugins.CorePlugin;
import com.ixdaro.tech.core.api.registry.Registry;

import java.util.List;

import org.springframework.beans.factory.DisposableBean;

/**
 * The {@link Plugin} values of the registry, installed then set up with the host's core session, as
 * the host does at its start; uninstalled when the host stops.
 */
public class HostPlugins implements DisposableBean {

	/** The host's core session: this host does not run under a community licence. */
	static final ICoreSession CORE_SESSION = () -> false;

	private final List<Plugin> plugins;

	public HostPlugins() {
		this.plugins = List.copyOf(Registry.getPlugin(Plugin.class).values());
		plugins.forEach(Plugin::install);
		plugins.stream()
				.filter(CorePlugin.class::isInstance)
				.forEach(plugin -> ((CorePlugin) plugin).setup(CORE_SESSION));
	}

	public List<Plugin> getPlugins() {
		return plugins;
	}

	@Override
	public void destroy() {
		plugins.forEach(Plugin::uninstall);
	}
}
