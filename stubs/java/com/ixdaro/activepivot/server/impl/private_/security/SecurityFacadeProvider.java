// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.server.impl.private_.security;

import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.core.api.security.ISecurityFacade;

/** Provides the security facade of the server. */
public class SecurityFacadeProvider {

	public SecurityFacadeProvider() {}

	/** @return the security facade, an {@link ISecurityFacade} */
	public Object create() {
		return Registry.create(ISecurityFacade.class);
	}
}
