package com.ixdaro.springboot.ai.starter.mcpserver.private_.oauth2.authserver;

import com.ixdaro.ai.common.private_.license.ConditionalOnAiExtensionLicense;
import com.ixdaro.web.spring.api.security.dsl.HumanToMachineSecurityDsl;
import com.ixdaro.web.spring.internal.config.JwtProperties;

import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.OAuth2AuthorizationServerConfiguration;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.config.annotation.web.configurers.oauth2.server.authorization.OAuth2AuthorizationServerConfigurer;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.ClientAuthenticationMethod;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationServerMetadata;
import org.springframework.security.oauth2.server.authorization.OAuth2TokenType;
import org.springframework.security.oauth2.server.authorization.client.InMemoryRegisteredClientRepository;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository;
import org.springframework.security.oauth2.server.authorization.context.AuthorizationServerContextHolder;
import org.springframework.security.oauth2.server.authorization.oidc.OidcProviderConfiguration;
import org.springframework.security.oauth2.server.authorization.oidc.web.OidcProviderConfigurationEndpointFilter;
import org.springframework.security.oauth2.server.authorization.settings.AuthorizationServerSettings;
import org.springframework.security.oauth2.server.authorization.settings.ClientSettings;
import org.springframework.security.oauth2.server.authorization.settings.TokenSettings;
import org.springframework.security.oauth2.server.authorization.token.JwtEncodingContext;
import org.springframework.security.oauth2.server.authorization.token.OAuth2TokenCustomizer;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.access.intercept.AuthorizationFilter;
import org.springframework.security.web.authentication.HttpStatusEntryPoint;
import org.springframework.security.web.authentication.preauth.AbstractPreAuthenticatedProcessingFilter;
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;
import org.springframework.security.web.util.matcher.OrRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Built-in Authorization Server for the MCP server, running in the same Spring Boot application.
 * Active only when {@code atoti.server.endpoint.mcp.oauth2.enabled=true} and {@code
 * atoti.server.endpoint.mcp.oauth2.mode} is {@code self-issued}.
 *
 * <p><b>Security chain ordering</b>
 *
 * <ul>
 *   <li>{@code Integer.MIN_VALUE}: dynamic client registration ({@code /register}, {@code
 * /oauth2/register}) accessible without auth and without CSRF protection.
 *   <li>{@code Integer.MIN_VALUE + 1}: chain matching the AS protocol endpoints plus the OIDC
 * provider configuration, with user authentication; adds the consent gate filter when consent is
 * enabled.
 *   <li>{@code Integer.MIN_VALUE + 2}: dedicated chain matching {@code /oauth2/consent} with login
 * and CSRF protection. Absent under {@code
 * atoti.server.endpoint.mcp.oauth2.authserver.consent.enabled=false}.
 * </ul>
 */
@AutoConfiguration
@ConditionalOnAiExtensionLicense
@ConditionalOnClass(OAuth2AuthorizationServerConfiguration.class)
@ConditionalOnExpression(
    "'${atoti.server.endpoint.mcp.oauth2.enabled:false}' == 'true'"
        + " && '${atoti.server.endpoint.mcp.oauth2.mode:external}'.toLowerCase().replace('_','-') == 'self-issued'")
@EnableConfigurationProperties(McpAuthorizationServerProperties.class)
@Import({
  McpJwkSourceConfiguration.class,
  McpDynamicClientRegistrationController.class,
  McpAuthorizationConsentController.class
})
public class McpAuthorizationServerAutoConfiguration {

  private static final Logger LOGGER = LoggerFactory.getLogger(McpAuthorizationServerAutoConfiguration.class);

  private static final String OIDC_PROVIDER_CONFIGURATION_ENDPOINT_URI =
      "/.well-known/openid-configuration";

  /**
   * Dynamic Client Registration, exposed at both {@code /register} and {@code /oauth2/register};
   * both paths unauthenticated and without CSRF protection.
   */
  @Bean
  @Order(Integer.MIN_VALUE)
  public SecurityFilterChain mcpDynamicClientRegistrationSecurityFilterChain(HttpSecurity http) {
    // The lowest order value makes this chain match first, so both registration paths bypass the
    // authenticated Authorization Server chain entirely.
    http.securityMatcher("/oauth2/register", "/register")
        .authorizeHttpRequests(authorize -> authorize.anyRequest().permitAll())
        .csrf(csrf -> csrf.disable());
    return http.build();
  }

  /**
   * Authorization Server endpoints chain plus the OIDC provider configuration, authenticated
   * through the user DSL; unauthenticated requests get {@code 401}. Replaced by a user-supplied
   * bean named {@code mcpAuthorizationServerSecurityFilterChain}.
   *
   * <p>The consent property only adds the {@link McpAuthorizeConsentGateFilter}; the {@code
   * /oauth2/consent} page lives in the {@link #mcpConsentSecurityFilterChain} chain below.
   */
  @Bean
  @Order(Integer.MIN_VALUE + 1)
  @ConditionalOnMissingBean(name = "mcpAuthorizationServerSecurityFilterChain")
  public SecurityFilterChain mcpAuthorizationServerSecurityFilterChain(
      HttpSecurity http,
      HumanToMachineSecurityDsl userDsl,
      McpAuthorizationServerProperties properties,
      AuthorizationServerSettings authorizationServerSettings) {

    // The metadata customizer adds registration_endpoint to the Authorization Server metadata
    // document.
    OAuth2AuthorizationServerConfigurer authorizationServerConfigurer =
        new OAuth2AuthorizationServerConfigurer()
            .authorizationServerMetadataEndpoint(
                metadata ->
                    metadata.authorizationServerMetadataCustomizer(
                        McpAuthorizationServerAutoConfiguration::addRegistrationEndpointClaim));

    // The discovery path is ORed into this chain's matcher so that the discovery filter added
    // below runs for it; otherwise the request would fall through to later chains.
    RequestMatcher endpointsMatcher =
        new OrRequestMatcher(
            authorizationServerConfigurer.getEndpointsMatcher(),
            oidcProviderConfigurationMatcher(authorizationServerSettings));

    // Every matched request must be authenticated. The entry point answers an unauthenticated
    // request with a bare 401.
    http.securityMatcher(endpointsMatcher)
        .with(authorizationServerConfigurer, Customizer.withDefaults())
        .with(userDsl, Customizer.withDefaults())
        .authorizeHttpRequests(authorize -> authorize.anyRequest().authenticated())
        .exceptionHandling(exceptions -> exceptions.authenticationEntryPoint(new HttpStatusEntryPoint(HttpStatus.UNAUTHORIZED)));
    // The discovery filter sits ahead of the pre-authenticated filters, so discovery requests are
    // answered before authentication and the authenticated() rule apply.
    http.addFilterBefore(
        oidcProviderConfigurationEndpointFilter(),
        AbstractPreAuthenticatedProcessingFilter.class);
    // This is the same property that ConditionalOnMcpConsentEnabled reads, so the gate and the
    // consent chain are present or absent together. The gate sits before AuthorizationFilter,
    // after the authentication filters.
    if (properties.getConsent().isEnabled()) {
      // The pre-authorize consent interlude: hold authorization requests until the user
      // records a decision on the consent page.
      http.addFilterBefore(
          new McpAuthorizeConsentGateFilter(authorizationServerSettings.getAuthorizationEndpoint()),
          AuthorizationFilter.class);
    }

    return http.build();
  }

  /**
   * The pre-authorize consent endpoint {@code GET|POST /oauth2/consent} as its own chain, with the
   * user DSL's login page and CSRF protection; every request must be authenticated.
   */
  @Bean
  @Order(Integer.MIN_VALUE + 2)
  @ConditionalOnMissingBean(name = "mcpConsentSecurityFilterChain")
  @ConditionalOnMcpConsentEnabled
  public SecurityFilterChain mcpConsentSecurityFilterChain(
      HttpSecurity http, HumanToMachineSecurityDsl userDsl) {

    // This chain matches only the exact consent path. The decision POST must carry the CSRF token
    // that the controller exposes to the consent template.
    http.securityMatcher(McpAuthorizationConsentController.CONSENT_PAGE_URL)
        .with(userDsl, dsl -> dsl.requestLogin("/login/index.html"))
        .with(new CsrfReEnablingConfigurer(), Customizer.withDefaults())
        .authorizeHttpRequests(authorize -> authorize.anyRequest().authenticated());

    return http.build();
  }

  private static RequestMatcher oidcProviderConfigurationMatcher(
      AuthorizationServerSettings authorizationServerSettings) {
    String wellKnownEndpointUri =
        authorizationServerSettings.isMultipleIssuersAllowed()
            ? "/**" + OIDC_PROVIDER_CONFIGURATION_ENDPOINT_URI
            : OIDC_PROVIDER_CONFIGURATION_ENDPOINT_URI;
    return PathPatternRequestMatcher.withDefaults().matcher(HttpMethod.GET, wellKnownEndpointUri);
  }

  /**
   * OIDC Discovery (/.well-known/openid-configuration) advertising the registration endpoint and
   * without `userinfo_endpoint` and `end_session_endpoint`.
   */
  private static OidcProviderConfigurationEndpointFilter oidcProviderConfigurationEndpointFilter() {
    OidcProviderConfigurationEndpointFilter filter = new OidcProviderConfigurationEndpointFilter();
    filter.setProviderConfigurationCustomizer(McpAuthorizationServerAutoConfiguration::customizeOidcProviderConfiguration);
    return filter;
  }

  private static void customizeOidcProviderConfiguration(
      OidcProviderConfiguration.Builder builder) {
    // This is the same registration URI that addRegistrationEndpointClaim puts in the
    // Authorization Server metadata, so both discovery documents agree.
    builder.clientRegistrationEndpoint(registrationEndpointUri());
    builder.claims(
        claims -> {
          claims.remove("userinfo_endpoint");
          claims.remove("end_session_endpoint");
        });
  }

  /**
   * Adds the {@code registration_endpoint} ({@code <issuer>/oauth2/register}) to the Authorization
   * Server metadata.
   */
  private static void addRegistrationEndpointClaim(OAuth2AuthorizationServerMetadata.Builder builder) {
    builder.clientRegistrationEndpoint(registrationEndpointUri());
  }

  private static String registrationEndpointUri() {
    // The issuer is resolved from the current Authorization Server context, so this may only run
    // inside the endpoint customizers. For example, an issuer with path /a gives
    // /a/oauth2/register.
    String issuer = AuthorizationServerContextHolder.getContext().getIssuer();
    return UriComponentsBuilder.fromUriString(issuer).path("/oauth2/register").toUriString();
  }

  /**
   * Logs a warning when the embedded Authorization Server is enabled but no {@code
   * UserDetailsService} bean is available, so the browser login of the authorization_code flow
   * cannot authenticate end-users. Deliberately a warning, not a fail-fast.
   */
  @Bean
  public InitializingBean mcpSelfIssuedUserDetailsServiceValidator(ObjectProvider<UserDetailsService> userDetailsServices) {
    // The check runs once, at bean initialization, and only logs; startup continues either way.
    return () -> {
      if (userDetailsServices.getIfAvailable() == null) {
        LOGGER.warn(
            "atoti.server.endpoint.mcp.oauth2.mode=self-issued is active but no UserDetailsService is"
                + " configured, so the OAuth 2.1 browser login cannot authenticate users."
                + " Configure the session's authentication, or set"
                + " atoti.server.endpoint.mcp.oauth2.mode=external to disable the self-issued authorization server.");
      }
    };
  }

  /**
   * Adds the authenticated principal's authorities to issued access tokens under the configured
   * authority claim key (default {@code authorities}), and the principal name under the configured
   * principal claim key when that key is not {@code sub}. The keys come from {@link JwtProperties}
   * when available.
   */
  @Bean
  @ConditionalOnMissingBean(name = "mcpAuthorizationServerJwtCustomizer")
  public OAuth2TokenCustomizer<JwtEncodingContext> mcpAuthorizationServerJwtCustomizer(ObjectProvider<JwtProperties> atotiJwtProperties) {
    // Without a JwtProperties bean, the claim keys default to "authorities" and "sub".
    JwtProperties jwtProperties = atotiJwtProperties.getIfAvailable();
    String authoritiesClaimKey = jwtProperties != null
        ? jwtProperties.authorityClaimKey() : "authorities";
    String principalClaimKey = jwtProperties != null
        ? jwtProperties.principalClaimKey() : "sub";
    return context -> {
      // Only access tokens are enriched; ID tokens and other token types pass through unchanged.
      if (!OAuth2TokenType.ACCESS_TOKEN.equals(context.getTokenType())) {
        return;
      }
      Authentication principal = context.getPrincipal();
      List<String> authorities = principal.getAuthorities().stream()
          .map(GrantedAuthority::getAuthority)
          .toList();
      context.getClaims().claim(authoritiesClaimKey, authorities);
      // The Authorization Server already sets sub to the principal name, so the name is added only
      // under a different key.
      if (!"sub".equals(principalClaimKey)) {
        context.getClaims().claim(principalClaimKey, principal.getName());
      }
    };
  }

  /**
   * Declares the single registered client that the MCP client uses for the authorization_code flow.
   * The clientId is operator-configured ({@code
   * atoti.server.endpoint.mcp.oauth2.authserver.client.client-id}); a random UUID is generated as
   * the repository ID of the client.
   *
   * <p><b>Security configuration</b>:
   *
   * <ul>
   *   <li>Authentication method: {@code ClientAuthenticationMethod.NONE} (public client) — no {@code
   * client_secret} sent on token requests.
   *   <li>Grant types: {@code AuthorizationGrantType.AUTHORIZATION_CODE} and {@code REFRESH_TOKEN}.
   *   <li>Client settings: {@code REQUIRE_PROOF_KEY=true} — PKCE is required.
   *   <li>Token settings: {@code REUSE_REFRESH_TOKENS=false} — each refresh issues a new refresh
   *       token.
   * </ul>
   */
  @Bean
  @ConditionalOnMissingBean
  public RegisteredClientRepository mcpRegisteredClientRepository(McpAuthorizationServerProperties properties) {
    McpAuthorizationServerProperties.ClientProperties clientProperties = properties.getClient();
    // The repository ID is random at each startup, while clients are looked up by the configured
    // client ID. The client name equals the client ID, so the consent page shows the client ID.
    RegisteredClient.Builder registeredClientBuilder =
        RegisteredClient.withId(UUID.randomUUID().toString())
            .clientId(clientProperties.getClientId())
            .clientName(clientProperties.getClientId())
            .clientAuthenticationMethod(ClientAuthenticationMethod.NONE)
            .authorizationGrantType(AuthorizationGrantType.AUTHORIZATION_CODE)
            .authorizationGrantType(AuthorizationGrantType.REFRESH_TOKEN);
    // Every configured redirect URI is registered. The consent controller's deny path redirects
    // only to an exact match among these.
    clientProperties.getRedirectUris().forEach(registeredClientBuilder::redirectUri);
    clientProperties.getScopes().forEach(registeredClientBuilder::scope);
    return new InMemoryRegisteredClientRepository(withMcpClientSettings(registeredClientBuilder, properties));
  }

  /**
   * The client with the settings of every MCP client, the configured one and those registered
   * dynamically: PKCE, the configured token lifetimes, no refresh token reuse.
   */
  static RegisteredClient withMcpClientSettings(
      RegisteredClient.Builder registeredClientBuilder, McpAuthorizationServerProperties properties) {
    // Consent is handled by the consent interlude, not by Spring's own consent step.
    return registeredClientBuilder
        .clientSettings(
            ClientSettings.builder()
                .requireProofKey(true)
                .requireAuthorizationConsent(false)
                .build())
        .tokenSettings(
            TokenSettings.builder()
                .accessTokenTimeToLive(properties.getAccessTokenTtl())
                .refreshTokenTimeToLive(properties.getRefreshTokenTtl())
                .reuseRefreshTokens(false)
                .build())
        .build();
  }

  /**
   * Settings of the embedded AS, with the configured issuer URL when it is not blank; otherwise
   * the issuer is left unset.
   */
  @Bean
  @ConditionalOnMissingBean
  public AuthorizationServerSettings mcpAuthorizationServerSettings(McpAuthorizationServerProperties properties) {
    AuthorizationServerSettings.Builder builder = AuthorizationServerSettings.builder();
    // A null or blank issuer is left unset, so it is not fixed in these settings.
    if (properties.getIssuer() != null && !properties.getIssuer().isBlank()) {
      builder.issuer(properties.getIssuer());
    }
    return builder.build();
  }

  /** Inline configurer that turns CSRF protection back on, with its defaults, on its chain. */
  private static final class CsrfReEnablingConfigurer
      extends AbstractHttpConfigurer<CsrfReEnablingConfigurer, HttpSecurity> {

    @Override
    public void init(HttpSecurity http) {
      // CSRF is enabled in init with its defaults, so it applies to this chain when the chain is
      // built.
      http.csrf(Customizer.withDefaults());
    }
  }
}
