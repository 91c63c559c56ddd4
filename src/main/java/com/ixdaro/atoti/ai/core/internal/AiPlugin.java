/*
 * Plugin that registers itself in the core, runtime and Spring source plugin registries on
 * install, and clears itself from the same three registries on uninstall. During setup it throws
 * when the core session runs under a community license, so setup finishes only under other
 * licenses. It contributes no additional source classes and no additional Spring properties.
 */
package com.ixdaro.atoti.ai.core.internal;

import com.ixdaro.atoti.application.internal.ICoreSession;
import com.ixdaro.atoti.application.internal.impl.EnterpriseOnlyFeatureException;
import com.ixdaro.atoti.application.private_.plugins.CorePlugin;
import com.ixdaro.atoti.application.private_.plugins.CorePluginRegistry;
import com.ixdaro.atoti.server.base.private_.session.IApplicationSession;
import com.ixdaro.atoti.server.base.private_.session.RuntimePlugin;
import com.ixdaro.atoti.server.base.private_.session.RuntimePluginRegistry;
import com.ixdaro.atoti.server.base.private_.spring.plugins.SpringSourcePlugin;
import com.ixdaro.atoti.server.base.private_.spring.plugins.SpringSourcePluginRegistry;

import java.util.List;
import java.util.Map;

public class AiPlugin implements RuntimePlugin, CorePlugin, SpringSourcePlugin {
  private static final String NAME = "Atoti AI";
  private static final String KEY = "ai";

  @Override
  public String key() {
    return KEY;
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public final void setup(final ICoreSession coreSession) {
    // The check runs on each setup call, and any session that reports a community license ends
    // setup with an exception.
    if (coreSession.isCommunityLicense()) {
      throw new EnterpriseOnlyFeatureException();
    }
  }

  @Override
  public final void install() {
    // Uninstall clears the same three registries in the same order.
    CorePluginRegistry.register(this);
    RuntimePluginRegistry.register(this);
    SpringSourcePluginRegistry.register(this);
  }

  @Override
  public void uninstall() {
    CorePluginRegistry.clear(this);
    RuntimePluginRegistry.clear(this);
    SpringSourcePluginRegistry.clear(this);
  }

  @Override
  public String description() {
    return "Core Atoti Intelligence features (AutoExplain and Chat)";
  }

  @Override
  public List<Class<?>> getAdditionalSources(IApplicationSession session) {
    // An empty immutable list means this plugin adds no sources for the session, whatever session
    // is passed.
    return List.of();
  }

  @Override
  public Map<String, String> getAdditionalSpringProperties(IApplicationSession session) {
    return Map.of();
  }
}
