// The example host (stand-in for the host server, which is not served): users, JWT and the default filter chain.
package com.ixdaro.example.host;

import com.ixdaro.springboot.ai.starter.mcpserver.private_.oauth2.McpBearerAuthenticationEntryPoint;
import com.ixdaro.web.spring.api.jwt.IJwtService;
import com.ixdaro.web.spring.api.security.dsl.HumanToMachineSecurityDsl;
import com.ixdaro.web.spring.api.security.dsl.MachineToMachineSecurityDsl;
import com.ixdaro.web.spring.internal.config.JwtProperties;
import com.ixdaro.web.spring.internal.jwt.JwtUtil;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;

import java.security.Key;
import java.security.KeyFactory;
import java.security.GeneralSecurityException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.jwt.NimbusJwtDecoder;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationConverter;
import org.springframework.security.oauth2.server.resource.authentication.JwtGrantedAuthoritiesConverter;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;

/**
 * The host's security: in-memory users from the settings, the two security DSLs, the JWT key pair from the
 * settings (tokens issued by {@link IJwtService} and accepted as bearer tokens), and the default filter
 * chain for everything the plug-in's own chains do not match.
 */
@Configuration(proxyBeanMethods = false)
public class HostSecurityConfiguration {

	@Bean
	public UserDetailsService userDetailsService(
			@Value("${example.host.user.name}") final String userName,
			@Value("${example.host.user.password}") final String userPassword,
			@Value("${example.host.admin.name}") final String adminName,
			@Value("${example.host.admin.password}") final String adminPassword) {
		return new InMemoryUserDetailsManager(
				User.withUsername(userName).password("{noop}" + userPassword).authorities("ROLE_USER").build(),
				User.withUsername(adminName).password("{noop}" + adminPassword).authorities("ROLE_USER", "ROLE_ADMIN").build());
	}

	@Bean
	@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
	public MachineToMachineSecurityDsl machineToMachineSecurityDsl() {
		return new MachineToMachineSecurityDsl();
	}

	@Bean
	@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
	public HumanToMachineSecurityDsl humanToMachineSecurityDsl() {
		return new HumanToMachineSecurityDsl();
	}

	@Bean
	public JwtProperties jwtProperties(
			@Value("${example.host.jwt.private-key}") final String privateKey,
			@Value("${example.host.jwt.public-key}") final String publicKey) {
		return new JwtProperties(privateKey, publicKey, "authorities", "sub");
	}

	@Bean
	public IJwtService jwtService(final JwtProperties properties,
			@Value("${example.host.jwt.expiration:PT12H}") final Duration expiration) {
		final RSASSASigner signer = new RSASSASigner(JwtUtil.parseRsaPrivateKey(properties.privateKey()));
		return () -> {
			final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
			final Instant now = Instant.now();
			final JWTClaimsSet claims = new JWTClaimsSet.Builder()
					.claim(properties.principalClaimKey(), authentication.getName())
					.claim(properties.authorityClaimKey(),
							authentication.getAuthorities().stream().map(GrantedAuthority::getAuthority).toList())
					.issueTime(Date.from(now))
					.expirationTime(Date.from(now.plus(expiration)))
					.jwtID(UUID.randomUUID().toString())
					.build();
			final SignedJWT token = new SignedJWT(new JWSHeader(JWSAlgorithm.RS256), claims);
			try {
				token.sign(signer);
			} catch (final JOSEException e) {
				throw new IllegalStateException(e);
			}
			return token.serialize();
		};
	}

	/** Accepts the RS256 and RS512 tokens signed with the settings' key. */
	@Bean
	public JwtDecoder jwtDecoder(final JwtProperties properties) throws GeneralSecurityException {
		final RSAPublicKey publicKey = (RSAPublicKey) KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(properties.publicKey())));
		final Set<JWSAlgorithm> algorithms = Set.of(JWSAlgorithm.RS256, JWSAlgorithm.RS512);
		final DefaultJWTProcessor<SecurityContext> processor = new DefaultJWTProcessor<>();
		// The one key verifies every token, whatever key id its header names (the plug-in's authorization server
		// names one).
		processor.setJWSKeySelector((header, context) -> algorithms.contains(header.getAlgorithm())
				? List.<Key>of(publicKey) : List.of());
		return new NimbusJwtDecoder(processor);
	}

	@Bean
	public JwtAuthenticationConverter jwtAuthenticationConverter(final JwtProperties properties) {
		final JwtGrantedAuthoritiesConverter authorities = new JwtGrantedAuthoritiesConverter();
		authorities.setAuthoritiesClaimName(properties.authorityClaimKey());
		authorities.setAuthorityPrefix("");
		final JwtAuthenticationConverter converter = new JwtAuthenticationConverter();
		converter.setJwtGrantedAuthoritiesConverter(authorities);
		converter.setPrincipalClaimName(properties.principalClaimKey());
		return converter;
	}

	/**
	 * The plug-in's RFC 9728 document, open to every caller: a chain of its own, since the bearer support of the
	 * default chain would answer that path with a document of its own.
	 */
	@Bean
	@Order(Ordered.LOWEST_PRECEDENCE - 1)
	public SecurityFilterChain hostProtectedResourceMetadataFilterChain(final HttpSecurity http,
			@Value("${atoti.server.endpoint.mcp.oauth2.well-known-path:/.well-known/oauth-protected-resource}")
			final String wellKnownPath) throws Exception {
		return http.securityMatcher(wellKnownPath + "/**")
				.authorizeHttpRequests(auth -> auth.anyRequest().permitAll())
				.build();
	}

	/**
	 * Every request the plug-in's chains do not match: authenticated by HTTP basic, a bearer JWT or the
	 * login form; {@code /mcp} answers an unauthenticated call with the plug-in's entry point when it has one.
	 */
	@Bean
	@Order(Ordered.LOWEST_PRECEDENCE)
	public SecurityFilterChain hostSecurityFilterChain(final HttpSecurity http,
			final ObjectProvider<McpBearerAuthenticationEntryPoint> mcpEntryPoint) throws Exception {
		http.authorizeHttpRequests(auth -> auth.requestMatchers("/login", "/login/**", "/error").permitAll()
						.anyRequest().authenticated())
				.csrf(AbstractHttpConfigurer::disable)
				.httpBasic(Customizer.withDefaults())
				.formLogin(Customizer.withDefaults())
				.oauth2ResourceServer(resourceServer -> resourceServer.jwt(Customizer.withDefaults()));
		mcpEntryPoint.ifAvailable(entryPoint -> http.exceptionHandling(exceptions -> exceptions
				.defaultAuthenticationEntryPointFor(entryPoint, PathPatternRequestMatcher.pathPattern("/mcp/**"))));
		return http.build();
	}
}
