package com.ixdaro.springboot.ai.starter.mcpserver.private_.oauth2;

import io.swagger.v3.oas.annotations.Hidden;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.CacheControl;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

/**
 * Publishes the OAuth 2.0 Protected Resource Metadata document (RFC 9728) used by MCP clients to
 * discover the authorization server(s) protecting the embedded MCP server.
 *
 * <p>The well-known path defaults to {@code /.well-known/oauth-protected-resource} and can be
 * customized with {@code atoti.server.endpoint.mcp.oauth2.well-known-path}.
 */
@RestController
@Hidden
public final class OAuth2ProtectedResourceMetadataController {

  /** Cache duration suggested to MCP clients. */
  private static final Duration CACHE_TTL = Duration.ofMinutes(5);

  private final OAuth2ProtectedResourceMetadataProperties properties;

  /**
   * Creates the controller with the given properties.
   *
   * @param properties the OAuth 2.0 metadata properties
   */
  public OAuth2ProtectedResourceMetadataController(
      OAuth2ProtectedResourceMetadataProperties properties) {
    this.properties = properties;
  }

  /**
   * Returns the protected resource metadata document (JSON) describing the authorization servers
   * that issue access tokens accepted by the embedded MCP server.
   *
   * <p>Both the exact well-known path and any sub-path under it (e.g. {@code
   * /.well-known/oauth-protected-resource/mcp}) are served.
   *
   * @return the metadata body
   */
  @GetMapping(
      path = {
        "${atoti.server.endpoint.mcp.oauth2.well-known-path:"
            + OAuth2ProtectedResourceMetadataProperties.DEFAULT_WELL_KNOWN_PATH
            + "}",
        "${atoti.server.endpoint.mcp.oauth2.well-known-path:"
            + OAuth2ProtectedResourceMetadataProperties.DEFAULT_WELL_KNOWN_PATH
            + "}/**"
      },
      produces = MediaType.APPLICATION_JSON_VALUE)
  public ResponseEntity<Map<String, Object>> getProtectedResourceMetadata() {
    // This yields Cache-Control: public, max-age=300.
    return ResponseEntity.ok()
        .cacheControl(CacheControl.maxAge(CACHE_TTL).cachePublic())
        .body(buildMetadata());
  }

  /**
   * Builds the JSON metadata payload from the configured properties.
   *
   * @return the metadata map
   */
  private Map<String, Object> buildMetadata() {
    // JSON key order follows HashMap iteration and is not stable, so clients must look fields up
    // by name.
    Map<String, Object> body = new HashMap<>();
    // The resource is resolved once and reused, so in self-issued mode authorization_servers holds
    // exactly the published resource value.
    String resource = resolveResourceIdentifier();
    body.put("resource", resource);
    body.put("authorization_servers", resolveAuthorizationServers(resource));
    // bearer_methods_supported is always emitted, even as an empty array. List.copyOf rejects null
    // elements.
    body.put("bearer_methods_supported", List.copyOf(properties.getBearerMethodsSupported()));
    List<String> scopes = properties.getScopesSupported();
    // An empty scope list is omitted rather than emitted as an empty array.
    if (!scopes.isEmpty()) {
      body.put("scopes_supported", List.copyOf(scopes));
    }
    String docs = properties.getResourceDocumentation();
    // Blank or whitespace-only documentation is omitted.
    if (StringUtils.hasText(docs)) {
      body.put("resource_documentation", docs);
    }
    return body;
  }

  /**
   * Resolves the {@code resource} identifier from configuration, falling back to the application
   * base URL when unset.
   *
   * @return the resource identifier
   */
  private String resolveResourceIdentifier() {
    String configured = properties.getResource();
    if (StringUtils.hasText(configured)) {
      return configured;
    }
    return ServletUriComponentsBuilder.fromCurrentContextPath().build().toUriString();
  }

  /**
   * Resolves the {@code authorization_servers} entries. The configured issuer URLs are returned
   * when any are set. Otherwise, in {@link OAuth2ProtectedResourceMetadataProperties.Mode#SELF_ISSUED}
   * mode, the protected resource is declared as its own authorization server; in other modes the
   * list is empty.
   *
   * @param resource the resolved resource identifier (also used as the issuer in self-issued mode)
   * @return the list of authorization server URLs
   */
  private List<String> resolveAuthorizationServers(String resource) {
    List<String> configured = properties.getAuthorizationServers();
    // Configured issuers win in every mode, including SELF_ISSUED.
    if (!configured.isEmpty()) {
      return List.copyOf(configured);
    }
    if (properties.getMode() == OAuth2ProtectedResourceMetadataProperties.Mode.SELF_ISSUED) {
      return List.of(resource);
    }
    // This is reached only in EXTERNAL mode with no issuers configured. The auto-configuration
    // rejects that setup at startup.
    return List.of();
  }
}
