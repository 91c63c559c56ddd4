// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.tech.core.api.security;

import java.util.Set;

/** A snapshot of the current user's identity. */
public interface ISecurityDetails {

	String getUserName();

	Set<String> getGrantedAuthorities();

	boolean isAnonymous();
}
