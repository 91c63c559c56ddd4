package com.ixdaro.ai.common.private_.security;

import com.ixdaro.web.core.api.IUrlBuilder;
import com.ixdaro.web.spring.api.security.dsl.MachineToMachineSecurityDsl;

import java.util.Set;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpMethod;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.config.annotation.web.configurers.AuthorizeHttpRequestsConfigurer;
import org.springframework.security.web.SecurityFilterChain;

/**
 * Security configuration of the endpoints under {@code /ixdaro/ai/}.
 */
@Configuration
public class AiSecurityConfig {

  /** Authority given to the users. */
  public static final String ROLE_USER = "ROLE_USER";

  /** Authority given to the administrators. */
  public static final String ROLE_ADMIN = "ROLE_ADMIN";

  /**
   * Builds the Spring Security {@link SecurityFilterChain} for the AI endpoints.
   *
   * @param http HttpSecurity object.
   * @param dsl Machine to machine security service DSL.
   * @return The filter chain.
   * @throws Exception see {@link HttpSecurity#build()}.
   */
  @Bean
  @Order(Ordered.HIGHEST_PRECEDENCE)
  public SecurityFilterChain aiSecurityFilterChain(
      final HttpSecurity http, final MachineToMachineSecurityDsl dsl) throws Exception {
    // HIGHEST_PRECEDENCE makes this chain tried before others, and securityMatcher limits it to
    // the three REST prefixes; any other path falls through to the next chain. OPTIONS is let
    // through without authentication because browser CORS preflight requests carry no credentials.
    // Every other request needs ROLE_USER or ROLE_ADMIN, with the SECURITY and CONTEXT
    // machine-to-machine scopes set on the DSL.
    return http.with(
            dsl,
            d -> d.setScope(
                Set.of(
                    MachineToMachineSecurityDsl.Scope.SECURITY,
                    MachineToMachineSecurityDsl.Scope.CONTEXT)))
        .securityMatcher(
            IUrlBuilder.url("/ixdaro/ai/rest/**"),
            IUrlBuilder.url("/ixdaro/ai/chat/rest/**"),
            IUrlBuilder.url("/ixdaro/ai/autoexplain/rest/**"))
        .csrf(AbstractHttpConfigurer::disable)
        .authorizeHttpRequests(
            auth ->
                auth.requestMatchers(HttpMethod.OPTIONS)
                    .permitAll()
                    .anyRequest()
                    .hasAnyAuthority(ROLE_USER, ROLE_ADMIN))
        .build();
  }
}
