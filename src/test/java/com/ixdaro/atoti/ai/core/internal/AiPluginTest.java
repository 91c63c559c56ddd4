/*
 * Finds the AiPlugin among the plug-ins the licensed host holds and checks that it sits in the
 * core, runtime and Spring-source registries. It then uninstalls it, checks that all three
 * registries lose it, and installs it again. Last, it expects setup, given a supplier that answers
 * true, to throw EnterpriseOnlyFeatureException.
 */
package com.ixdaro.atoti.ai.core.internal;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.ixdaro.atoti.application.internal.impl.EnterpriseOnlyFeatureException;
import com.ixdaro.atoti.application.private_.plugins.CorePluginRegistry;
import com.ixdaro.atoti.server.base.private_.session.RuntimePluginRegistry;
import com.ixdaro.atoti.server.base.private_.spring.plugins.SpringSourcePluginRegistry;
import com.ixdaro.example.host.HostPlugins;
import com.ixdaro.example.host.LicensedHostTest;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The host finds the plug-in through the registry, installs it in its three registries and sets it up. */
@LicensedHostTest
class AiPluginTest {

	@Autowired
	private HostPlugins hostPlugins;

	@Test
	void installRegistersInTheThreeRegistriesUninstallClearsThemAndSetupRefusesACommunitySession() {
		// orElseThrow fails the test if the host has no AiPlugin.
		final AiPlugin plugin = hostPlugins.getPlugins().stream()
				.filter(AiPlugin.class::isInstance).map(AiPlugin.class::cast).findFirst().orElseThrow();
		assertThat(CorePluginRegistry.getPlugins()).contains(plugin);
		assertThat(RuntimePluginRegistry.getPlugins()).contains(plugin);
		assertThat(SpringSourcePluginRegistry.getPlugins()).contains(plugin);

		plugin.uninstall();
		// The registries are read through static calls, so their state outlives this test. The
		// finally puts the plug-in back even when an assertion fails.
		try {
			assertThat(CorePluginRegistry.getPlugins()).doesNotContain(plugin);
			assertThat(RuntimePluginRegistry.getPlugins()).doesNotContain(plugin);
			assertThat(SpringSourcePluginRegistry.getPlugins()).doesNotContain(plugin);
		} finally {
			plugin.install();
		}

		// setup runs on the reinstalled plug-in and must be refused.
		assertThatThrownBy(() -> plugin.setup(() -> true)).isInstanceOf(EnterpriseOnlyFeatureException.class);
	}
}
