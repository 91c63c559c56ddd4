package com.ixdaro.springboot.ai.starter.mcpserver.private_.client;

import com.ixdaro.ai.chat.private_.service.utils.LoggerUtils;
import com.ixdaro.web.spring.api.jwt.IJwtService;
import com.ixdaro.web.spring.api.security.IJwtAuthentication;
import com.ixdaro.web.spring.api.security.SpringSecurityFacade;

import io.modelcontextprotocol.client.transport.customizer.McpSyncHttpClientRequestCustomizer;
import io.modelcontextprotocol.common.McpTransportContext;

import java.net.URI;
import java.net.http.HttpRequest;
import java.util.Map;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.core.OAuth2Token;
import org.springframework.security.oauth2.server.resource.authentication.AbstractOAuth2TokenAuthenticationToken;

/**
 * The credential a call to an MCP connection presents.
 *
 * <p>{@link #currentContext(String)} resolves the {@code Authorization} header for a connection
 * according to its {@link McpAuthenticationMode} and puts it into a transport context; {@link
 * #customize} writes that header onto the outgoing HTTP request.
 */
public class OutboundMcpAuthorizationProvider implements McpSyncHttpClientRequestCustomizer {

  private static final String AUTHORIZATION_KEY = "Authorization";

  /**
   * Gives headers of the form "Bearer <token>", with one space.
   */
  private static final String BEARER_PREFIX = OAuth2AccessToken.TokenType.BEARER.getValue() + " ";

  private final McpConnections connections;

  private final ObjectProvider<IJwtService> jwtServiceProvider;

  public OutboundMcpAuthorizationProvider(
      McpConnections connections, ObjectProvider<IJwtService> jwtServiceProvider) {
    this.connections = connections;
    this.jwtServiceProvider = jwtServiceProvider;
  }

  /**
   * The transport context under which the named connection's calls run. No {@code Authorization}
   * when no credential could be resolved; the customizer then does nothing and the reason has
   * already been logged.
   */
  public McpTransportContext currentContext(String connectionName) {
    String authorizationHeader = resolveAuthorizationHeader(connectionName);
    if (authorizationHeader == null) {
      // With no Authorization entry, customize() writes no header for this call.
      return McpTransportContext.EMPTY;
    }
    return McpTransportContext.create(
        Map.of(AUTHORIZATION_KEY, authorizationHeader));
  }

  @Override
  public void customize(
      HttpRequest.Builder builder,
      String method,
      URI endpoint,
      String body,
      McpTransportContext context) {
    // A call made without a transport context goes out with no header.
    if (context == null) {
      return;
    }
    // Only a non-blank String is written; any other value under the key is ignored.
    if (context.get(AUTHORIZATION_KEY) instanceof String authorizationHeader
        && !authorizationHeader.isBlank()) {
      builder.header(AUTHORIZATION_KEY, authorizationHeader);
    }
  }

  /** The authorization header value (carrying its scheme prefix), or null when there is none. */
  private String resolveAuthorizationHeader(String connectionName) {
    // A switch expression over the enum with no default branch, so a new mode does not compile
    // until it is handled here.
    return switch (connections.authenticationFor(connectionName)) {
      case NONE -> null;
      case ATOTI_JWT -> mintedToken(connectionName);
      case PASS_THROUGH -> forwardedToken(connectionName);
    };
  }

  /**
   * Re-minted from the caller rather than replayed, so the credential is valid whichever way the
   * caller authenticated.
   */
  private String mintedToken(String connectionName) {
    // No IJwtService bean means no credential rather than a startup failure.
    IJwtService jwtService = jwtServiceProvider.getIfAvailable();
    if (jwtService == null) {
      LoggerUtils.CHAT_LOGGER
          .atWarn()
          .log(
              () ->
                  "MCP connection '%s' uses %s authentication but no IJwtService is available; the call"
                          .formatted(connectionName, McpAuthenticationMode.ATOTI_JWT)
                      + " will be made without credentials and the server is expected to reject it.");
      return null;
    }
    // Checked before getToken() so an anonymous caller gets its own warning instead of the
    // lost-context one.
    if (isAnonymousCaller()) {
      LoggerUtils.CHAT_LOGGER
          .atWarn()
          .log(
              ("No authenticated user while calling MCP connection '%s'" + " — the caller is anonymous; the call will be made without credentials and the server is expected to reject it. Require authentication on the"
                      + " path this call came in on if it was meant to reach the server as a real user.")
                  .formatted(connectionName));
      return null;
    }
    // The caller is not anonymous, so a missing token means a lost security context.
    String token = jwtService.getToken();
    if (token == null) {
      LoggerUtils.CHAT_LOGGER
          .atWarn()
          .log(
              "No authenticated user while calling MCP connection '%s'; the call will be made"
                      .formatted(connectionName)
                  + " without credentials and the server is expected to reject it. Every path that reaches a"
                  + " server runs inside a request that has a caller, so one arriving here has lost its security"
                  + " context — check that whatever thread it runs on propagates it.");
      return null;
    }
    return BEARER_PREFIX + token;
  }

  /**
   * Replays the token the caller presented, read off the security context.
   *
   * <p>Nothing is forwarded when the caller presented no token; the warning then names the
   * authentication type, never a credential.
   */
  private String forwardedToken(String connectionName) {
    // Read off the holder at call time, on the thread running the call.
    Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
    String presentedToken = presentedTokenOf(authentication);
    if (presentedToken == null) {
      var authenticationType =
          authentication == null ? "none" : authentication.getClass().getSimpleName();
      LoggerUtils.CHAT_LOGGER
          .atWarn()
          .log(
              () ->
                  "MCP connection '%s' uses %s authentication but the caller presented no token to replay (authentication: %s); the call"
                          .formatted(
                              connectionName, McpAuthenticationMode.PASS_THROUGH, authenticationType)
                      + " will be made without credentials and the server is expected to reject it. %s"
                          .formatted(McpAuthenticationMode.ATOTI_JWT)
                      + " authentication re-mints a token from the calling user instead of replaying one, and works"
                      + " whichever way they authenticated.");
      return null;
    }
    return BEARER_PREFIX + presentedToken;
  }

  private static boolean isAnonymousCaller() {
    Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
    // A null authentication does not count as anonymous; it reaches getToken() and, with no token,
    // the lost-context warning.
    return authentication != null && SpringSecurityFacade.isAnonymous(authentication);
  }

  /**
   * The bearer token the caller presented, null when it presented none: the credentials of an
   * {@link IJwtAuthentication}, or the token value of an OAuth2 token authentication.
   */
  private static String presentedTokenOf(
      Authentication authentication) {
    if (authentication instanceof IJwtAuthentication jwtAuthentication) {
      Object credentials = jwtAuthentication.getCredentials();
      // The credentials' string form is replayed as the token.
      return credentials == null ? null : credentials.toString();
    }
    if (authentication
        instanceof AbstractOAuth2TokenAuthenticationToken<?> oauth2) {
      OAuth2Token token = oauth2.getToken();
      return token.getTokenValue();
    }
    return null;
  }
}
