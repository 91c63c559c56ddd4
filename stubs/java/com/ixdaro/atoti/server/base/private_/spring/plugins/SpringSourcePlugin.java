// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.atoti.server.base.private_.spring.plugins;

import com.ixdaro.atoti.application.internal.plugins.Plugin;
import com.ixdaro.atoti.server.base.private_.session.IApplicationSession;

import java.util.List;
import java.util.Map;

/** A plugin adding Spring sources and properties to the application. */
public interface SpringSourcePlugin extends Plugin {

	List<Class<?>> getAdditionalSources(IApplicationSession session);

	Map<String, String> getAdditionalSpringProperties(IApplicationSession session);
}
