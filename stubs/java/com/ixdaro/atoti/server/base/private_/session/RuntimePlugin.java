// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.atoti.server.base.private_.session;

import com.ixdaro.atoti.application.internal.plugins.Plugin;

/** A plugin of the application runtime. */
public interface RuntimePlugin extends Plugin {}
