// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.atoti.application.private_.plugins;

import com.ixdaro.atoti.application.internal.ICoreSession;
import com.ixdaro.atoti.application.internal.plugins.Plugin;

/** A plugin of the core session. */
public interface CorePlugin extends Plugin {

	/** Called once the core session exists. */
	void setup(ICoreSession coreSession);
}
