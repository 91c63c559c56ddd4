// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.web.spring.api.security.dsl;

import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;

/**
 * Applies the server's human authentication to a filter chain: form login (on the requested login
 * page, if any), CSRF disabled, optionally HTTPS only.
 */
public class HumanToMachineSecurityDsl extends AbstractHttpConfigurer<HumanToMachineSecurityDsl, HttpSecurity>
		implements AtotiServerHumanDsl {

	private String loginPageUrl;
	private boolean forceHttps;

	public HumanToMachineSecurityDsl() {}

	@Override
	public HumanToMachineSecurityDsl requestLogin(final String loginPageUrl) {
		this.loginPageUrl = loginPageUrl;
		return this;
	}

	@Override
	public AtotiServerHumanDsl forceHttps(final boolean forceHttps) {
		this.forceHttps = forceHttps;
		return this;
	}

	@Override
	public void init(final HttpSecurity http) {
		http.csrf(csrf -> csrf.disable());
		if (loginPageUrl == null) {
			http.formLogin(Customizer.withDefaults());
		} else {
			http.formLogin(form -> form.loginPage(loginPageUrl));
		}
		if (forceHttps) {
			http.redirectToHttps(Customizer.withDefaults());
		}
	}
}
