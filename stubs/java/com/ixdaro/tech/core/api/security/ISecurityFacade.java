// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.tech.core.api.security;

/** Reads and installs the current thread's user. */
public interface ISecurityFacade {

	/** The current user, or null when the thread carries no security context. */
	ISecurityDetails snapshotSecurityDetails();

	/** Makes {@code details} the current thread's user. */
	void setSecurityDetails(ISecurityDetails details);

	/** Removes the current thread's user. */
	void clearSecurityDetails();
}
