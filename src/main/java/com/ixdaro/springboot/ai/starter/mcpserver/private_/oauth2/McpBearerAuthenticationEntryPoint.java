package com.ixdaro.springboot.ai.starter.mcpserver.private_.oauth2;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * {@link AuthenticationEntryPoint} that enriches the {@code WWW-Authenticate} challenge for
 * rejected MCP bearer requests with a {@code resource_metadata} parameter pointing to the
 * protected resource metadata document.
 *
 * <p>Per RFC 9728 Section 5.1, MCP clients discover the documentation URL by parsing this
 * parameter from the {@code WWW-Authenticate: Bearer ...} header returned on {@code 401}.
 */
public final class McpBearerAuthenticationEntryPoint implements AuthenticationEntryPoint {

  /**
   * The realm placeholder must receive a value already escaped for a quoted string; the
   * resource_metadata URL is inserted as is.
   */
  private static final String CHALLENGE_TEMPLATE =
      "Bearer realm=\"%s\", resource_metadata=\"%s\"";

  private final OAuth2ProtectedResourceMetadataProperties properties;

  /** Creates the entry point with the given OAuth2 properties. */
  McpBearerAuthenticationEntryPoint(OAuth2ProtectedResourceMetadataProperties properties) {
    this.properties = properties;
  }

  /** Issues a {@code WWW-Authenticate: Bearer ...} challenge with a {@code resource_metadata} URL. */
  @Override
  public void commence(
      HttpServletRequest request,
      HttpServletResponse response,
      AuthenticationException authException) {
    // Every rejection gets the same challenge, whatever the cause in authException.
    response.setHeader("WWW-Authenticate", buildChallenge(request));
    response.setStatus(HttpStatus.UNAUTHORIZED.value());
  }

  /**
   * Builds the {@code WWW-Authenticate} header value containing the realm and the
   * {@code resource_metadata} URL.
   *
   * @param request the incoming HTTP request, used to derive the protected resource identifier when
   *     not explicitly configured
   * @return the header value
   */
  private String buildChallenge(HttpServletRequest request) {
    // Backslashes are escaped before quotes. The reverse order would double the backslashes just
    // added for quotes. For example, the realm a"b becomes a\"b.
    String escapedRealm = properties.getRealm().replace("\\", "\\\\").replace("\"", "\\\"");
    return String.format(
        CHALLENGE_TEMPLATE, escapedRealm, buildResourceMetadataUrl(request));
  }

  /**
   * Resolves the absolute URL of the protected resource metadata document.
   *
   * <p>When {@code atoti.server.endpoint.mcp.oauth2.resource} is configured, the URL is built from
   * that identifier with its path replaced by the well-known path. Otherwise, it is built from the
   * current request context path plus the well-known path.
   *
   * @param request the incoming HTTP request
   * @return the absolute URL
   */
  private String buildResourceMetadataUrl(HttpServletRequest request) {
    String configuredResource = properties.getResource();
    // A blank or whitespace-only resource falls back to the request-derived URL.
    if (StringUtils.hasText(configuredResource)) {
      // Replace the path with the well-known path.
      return UriComponentsBuilder.fromUriString(configuredResource)
          .replacePath(properties.getWellKnownPath())
          .build()
          .toUriString();
    }
    // The request's context path is kept, so /app gives /app/.well-known/oauth-protected-resource,
    // matching where the controller is mapped.
    return ServletUriComponentsBuilder.fromContextPath(request)
        .path(properties.getWellKnownPath())
        .build()
        .toUriString();
  }
}
