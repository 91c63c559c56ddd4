package com.ixdaro.springboot.ai.starter.mcpserver.private_.oauth2;

import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Configuration properties for the OAuth 2.0 Protected Resource Metadata document served
 * by the embedded MCP server (RFC 9728).
 *
 * <p>When {@code atoti.server.endpoint.mcp.oauth2.enabled=true}, the server publishes a
 * {@code /.well-known/oauth-protected-resource} JSON document describing the authorization
 * server(s) protecting the resource and the bearer token transport methods accepted.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@ConfigurationProperties(prefix = "atoti.server.endpoint.mcp.oauth2")
public final class OAuth2ProtectedResourceMetadataProperties {

  /** Default path of the protected resource metadata document (RFC 9728). */
  public static final String DEFAULT_WELL_KNOWN_PATH = "/.well-known/oauth-protected-resource";

  /**
   * Whether OAuth 2.0 bearer authentication is enabled for the embedded MCP server.
   *
   * <p>Enabled with {@code atoti.server.endpoint.mcp.oauth2.enabled=true}.
   *
   * <p>Disabled by default.
   *
   * <p>When {@code false}, the protected resource metadata document is not exposed.
   */
  private boolean enabled;

  /**
   * The authorization mode for the embedded MCP server.
   *
   * <p>Configured with {@code atoti.server.endpoint.mcp.oauth2.mode}.
   *
   * <p>Defaults to {@link Mode#EXTERNAL}.
   *
   * <p>{@link Mode#EXTERNAL} declares the configured {@code authorization-servers} verbatim in the
   * published protected resource metadata document.
   *
   * <p>{@link Mode#SELF_ISSUED} declares the protected resource itself as its own authorization
   * server when no {@code authorization-servers} are configured.
   */
  @Builder.Default
  private Mode mode = Mode.EXTERNAL;

  /**
   * The protected resource identifier (RFC 8707).
   *
   * <p>Configured with {@code atoti.server.endpoint.mcp.oauth2.resource}.
   *
   * <p>Defaults to the application's base URL.
   */
  private String resource;

  /**
   * The authorization server issuer URLs (JWT {@code iss} claim) that issue access tokens accepted
   * by the MCP server.
   *
   * <p>Configured with {@code atoti.server.endpoint.mcp.oauth2.authorization-servers}.
   *
   * <p>Must contain at least one entry when {@code atoti.server.endpoint.mcp.oauth2.enabled=true}
   * and the mode is {@link Mode#EXTERNAL}.
   */
  @Builder.Default
  private List<String> authorizationServers = new ArrayList<>();

  /**
   * The list of OAuth 2.0 scopes supported by the resource (informational).
   *
   * <p>Configured with {@code atoti.server.endpoint.mcp.oauth2.scopes-supported}.
   */
  @Builder.Default
  private List<String> scopesSupported = new ArrayList<>();

  /**
   * The bearer token transport methods supported by the resource.
   *
   * <p>Configured with {@code atoti.server.endpoint.mcp.oauth2.bearer-methods-supported}.
   *
   * <p>Defaults to {@code ["header"]}.
   */
  @Builder.Default
  private List<String> bearerMethodsSupported = new ArrayList<>(List.of("header"));

  /**
   * Optional human-readable or discovery URL describing the protected resource.
   *
   * <p>Configured with {@code atoti.server.endpoint.mcp.oauth2.resource-documentation}.
   */
  private String resourceDocumentation;

  /**
   * The realm name embedded in the {@code WWW-Authenticate} challenge header.
   *
   * <p>Configured with {@code atoti.server.endpoint.mcp.oauth2.realm}.
   *
   * <p>Defaults to {@code mcp}.
   */
  @Builder.Default
  private String realm = "mcp";

  /**
   * The path where the protected resource metadata document is served.
   *
   * <p>Configured with {@code atoti.server.endpoint.mcp.oauth2.well-known-path}.
   *
   * <p>Defaults to {@value DEFAULT_WELL_KNOWN_PATH} (RFC 9728).
   */
  @Builder.Default
  private String wellKnownPath = DEFAULT_WELL_KNOWN_PATH;

  /**
   * Authorization mode of the embedded MCP server. See {@link
   * OAuth2ProtectedResourceMetadataProperties#getMode()}.
   */
  public enum Mode {
    /**
     * The resource is protected by an external IdP. The discovery document publishes the
     * configured issuers.
     */
    EXTERNAL,

    /**
     * The resource is its own authorization server. Without configured issuers, the discovery
     * document declares the protected resource as its only authorization server.
     */
    SELF_ISSUED
  }
}
