// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.web.spring.api.jwt;

/** Issues JWTs for the current user. */
public interface IJwtService {

	/** A token for the current user. */
	String getToken();
}
