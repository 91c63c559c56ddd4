package com.ixdaro.springboot.ai.starter.mcpserver.private_.oauth2.authserver;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Hidden;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.ClientAuthenticationMethod;
import org.springframework.security.oauth2.core.endpoint.OAuth2AuthorizationResponseType;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * OAuth 2.0 Dynamic Client Registration (RFC 7591) for the MCP clients of the embedded
 * Authorization Server, at {@code POST /register} and {@code POST /oauth2/register}.
 *
 * <p>Each registration saves a public client into the {@link RegisteredClientRepository}, set up
 * like the configured client: no client secret, PKCE required, authorization code and refresh
 * token grants, the configured token lifetimes, and consent left to the consent interlude. Its
 * scopes are the requested ones among the configured client's scopes, or all of those when none of
 * them is requested.
 *
 * <p>A client name longer than {@code maxClientNameLength}, or a registration beyond {@code
 * maxDynamicClients}, is refused.
 */
@RestController
@Hidden
public final class McpDynamicClientRegistrationController {

  private static final String INVALID_CLIENT_METADATA = "invalid_client_metadata";

  private static final String INVALID_REDIRECT_URI = "invalid_redirect_uri";

  private final RegisteredClientRepository registeredClientRepository;

  private final McpAuthorizationServerProperties properties;

  /** The clients registered here since startup, counted against {@code maxDynamicClients}. */
  private final AtomicInteger dynamicClients = new AtomicInteger();

  /**
   * @param registeredClientRepository where the registered clients are saved
   * @param properties the client settings to copy, and the registration bounds
   */
  public McpDynamicClientRegistrationController(
      RegisteredClientRepository registeredClientRepository,
      McpAuthorizationServerProperties properties) {
    this.registeredClientRepository = registeredClientRepository;
    this.properties = properties;
  }

  /**
   * Registers a public client.
   *
   * @param request the client metadata
   * @return {@code 201} with the registered client's metadata, or {@code 400} with an RFC 7591
   *     error, or {@code 403} once the maximum number of dynamic clients is reached
   */
  @PostMapping(
      path = {"/register", "/oauth2/register"},
      consumes = MediaType.APPLICATION_JSON_VALUE,
      produces = MediaType.APPLICATION_JSON_VALUE)
  public ResponseEntity<Map<String, Object>> register(
      @RequestBody ClientRegistrationRequest request) {
    List<String> redirectUris = request.redirectUris();
    if (redirectUris == null || redirectUris.isEmpty()) {
      return error(HttpStatus.BAD_REQUEST, INVALID_REDIRECT_URI, "redirect_uris is required");
    }
    for (String redirectUri : redirectUris) {
      if (!isAbsoluteWithoutFragment(redirectUri)) {
        return error(
            HttpStatus.BAD_REQUEST,
            INVALID_REDIRECT_URI,
            "Not an absolute URI without fragment: " + redirectUri);
      }
    }
    String clientName = request.clientName();
    if (clientName != null && clientName.length() > properties.getMaxClientNameLength()) {
      return error(
          HttpStatus.BAD_REQUEST,
          INVALID_CLIENT_METADATA,
          "client_name is longer than " + properties.getMaxClientNameLength() + " characters");
    }
    Set<String> scopes = grantedScopes(request.scope());

    // The count only grows while below the bound, so concurrent registrations cannot exceed it.
    int maxDynamicClients = properties.getMaxDynamicClients();
    if (dynamicClients.getAndUpdate(count -> count < maxDynamicClients ? count + 1 : count)
        >= maxDynamicClients) {
      return error(
          HttpStatus.FORBIDDEN,
          "access_denied",
          "The maximum number of dynamically registered clients is reached");
    }

    String clientId = UUID.randomUUID().toString();
    Instant issuedAt = Instant.now();
    // A client registered without a name is shown by its client ID on the consent page.
    String name = StringUtils.hasText(clientName) ? clientName : clientId;
    RegisteredClient.Builder registeredClientBuilder =
        RegisteredClient.withId(UUID.randomUUID().toString())
            .clientId(clientId)
            .clientIdIssuedAt(issuedAt)
            .clientName(name)
            .clientAuthenticationMethod(ClientAuthenticationMethod.NONE)
            .authorizationGrantType(AuthorizationGrantType.AUTHORIZATION_CODE)
            .authorizationGrantType(AuthorizationGrantType.REFRESH_TOKEN);
    redirectUris.forEach(registeredClientBuilder::redirectUri);
    scopes.forEach(registeredClientBuilder::scope);
    registeredClientRepository.save(
        McpAuthorizationServerAutoConfiguration.withMcpClientSettings(registeredClientBuilder, properties));

    // The metadata as registered, which may differ from the request (RFC 7591, section 3.2.1).
    Map<String, Object> response = new LinkedHashMap<>();
    response.put("client_id", clientId);
    response.put("client_id_issued_at", issuedAt.getEpochSecond());
    response.put("client_name", name);
    response.put("redirect_uris", List.copyOf(redirectUris));
    response.put(
        "grant_types",
        List.of(
            AuthorizationGrantType.AUTHORIZATION_CODE.getValue(),
            AuthorizationGrantType.REFRESH_TOKEN.getValue()));
    response.put("response_types", List.of(OAuth2AuthorizationResponseType.CODE.getValue()));
    response.put("token_endpoint_auth_method", ClientAuthenticationMethod.NONE.getValue());
    response.put("scope", String.join(" ", scopes));
    return ResponseEntity.status(HttpStatus.CREATED).body(response);
  }

  /**
   * The requested scopes that the configured client has, in requested order; all of the configured
   * client's scopes when none of them is requested.
   */
  private Set<String> grantedScopes(String requestedScope) {
    List<String> configuredScopes = properties.getClient().getScopes();
    Set<String> scopes = new LinkedHashSet<>();
    if (StringUtils.hasText(requestedScope)) {
      // Repeated spaces leave empty parts, which no configured scope matches.
      for (String requested : requestedScope.split(" ")) {
        if (configuredScopes.contains(requested)) {
          scopes.add(requested);
        }
      }
    }
    return scopes.isEmpty() ? new LinkedHashSet<>(configuredScopes) : scopes;
  }

  private static boolean isAbsoluteWithoutFragment(String uri) {
    if (uri == null) {
      return false;
    }
    try {
      URI parsed = new URI(uri);
      return parsed.isAbsolute() && parsed.getFragment() == null;
    } catch (URISyntaxException notAUri) {
      return false;
    }
  }

  private static ResponseEntity<Map<String, Object>> error(
      HttpStatus status, String error, String description) {
    return ResponseEntity.status(status)
        .body(Map.of("error", error, "error_description", description));
  }

  /**
   * The client metadata read from a registration request; other metadata is ignored, and the grant
   * types, response types and authentication method are always those of a public client.
   *
   * @param redirectUris the redirection URIs, required
   * @param clientName the name shown on the consent page
   * @param scope the space-separated scopes asked for
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public record ClientRegistrationRequest(
      @JsonProperty("redirect_uris") List<String> redirectUris,
      @JsonProperty("client_name") String clientName,
      @JsonProperty("scope") String scope) {}
}
