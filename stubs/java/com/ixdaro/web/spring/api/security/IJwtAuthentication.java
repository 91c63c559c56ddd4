// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.web.spring.api.security;

import org.springframework.security.core.Authentication;

/** An authentication made from a JWT; its credentials are the token. */
public interface IJwtAuthentication extends Authentication {}
