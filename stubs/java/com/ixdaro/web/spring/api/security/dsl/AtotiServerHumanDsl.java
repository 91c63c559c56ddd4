// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.web.spring.api.security.dsl;

/** Security configuration for humans logging in to the server. */
public interface AtotiServerHumanDsl {

	/** Uses {@code loginPageUrl} as the login page. */
	AtotiServerHumanDsl requestLogin(String loginPageUrl);

	/** Whether plain HTTP requests are redirected to HTTPS. */
	AtotiServerHumanDsl forceHttps(boolean forceHttps);
}
