// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.atoti.application.internal;

/** The session of the running server, as plugins see it at setup. */
public interface ICoreSession {

	/** Whether the server runs under a community licence. */
	boolean isCommunityLicense();
}
