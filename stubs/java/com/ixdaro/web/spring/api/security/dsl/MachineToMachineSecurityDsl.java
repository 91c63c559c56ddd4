// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.web.spring.api.security.dsl;

import java.util.Set;

import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;

/**
 * Applies the server's machine authentication to a filter chain: HTTP basic, or a bearer token that the host's
 * {@code JwtDecoder} accepts (its authorities read by the host's {@code JwtAuthenticationConverter}).
 */
public class MachineToMachineSecurityDsl extends AbstractHttpConfigurer<MachineToMachineSecurityDsl, HttpSecurity> {

	/** What the configuration covers. */
	public enum Scope {
		/** Authentication of the caller. */
		SECURITY,
		/** The caller's context values. */
		CONTEXT
	}

	private Set<Scope> scope = Set.of(Scope.values());

	public void setScope(final Set<Scope> scope) {
		this.scope = Set.copyOf(scope);
	}

	@Override
	public void init(final HttpSecurity http) {
		if (scope.contains(Scope.SECURITY)) {
			http.httpBasic(Customizer.withDefaults());
			http.oauth2ResourceServer(resourceServer -> resourceServer.jwt(Customizer.withDefaults()));
		}
	}
}
