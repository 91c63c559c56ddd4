/*
 * Holds browser GET requests to the authorization endpoint until the user has consented. Requests
 * that are not GETs to the configured endpoint, or that do not explicitly accept text/html, pass
 * straight down the chain. For a matching request, McpConsentSession derives a key from the query
 * string. A grant found under that key lets the request continue; otherwise the query is stored as
 * pending and the browser is redirected to the consent page carrying the key.
 */
package com.ixdaro.springboot.ai.starter.mcpserver.private_.oauth2.authserver;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;
import org.springframework.security.web.util.matcher.MediaTypeRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Decides whether a GET request to the authorization endpoint may proceed. A browser request (one
 * accepting {@code text/html}) without a consent grant bound to the user's session is held (see
 * {@link McpConsentSession}) and redirected to the consent page.
 */
final class McpAuthorizeConsentGateFilter extends OncePerRequestFilter {

  private static final RequestMatcher HTML_MATCHER = htmlMatcher();

  private final RequestMatcher authorizationRequestMatcher;

  McpAuthorizeConsentGateFilter(String authorizationEndpointUri) {
    // Only GET is matched, so other methods to the same endpoint are never gated here.
    authorizationRequestMatcher =
        PathPatternRequestMatcher.withDefaults().matcher(HttpMethod.GET, authorizationEndpointUri);
  }

  @Override
  protected void doFilterInternal(
      HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
      throws ServletException, IOException {
    if (!this.isBrowserAuthorizationRequest(request)) {
      filterChain.doFilter(request, response);
      return;
    }

    // The same key is used for the grant lookup, the pending entry and the redirect parameter, so
    // the consent page can find the held request.
    String key = McpConsentSession.key(request.getQueryString());
    if (McpConsentSession.consumeGrant(request, key)) {
      filterChain.doFilter(request, response);
      return;
    }

    McpConsentSession.storePending(request, key, request.getQueryString());
    // The key is URL-encoded because it travels as a query parameter, and the context path keeps
    // the redirect correct when the application is not deployed at the root.
    response.sendRedirect(
        request.getContextPath()
            + "/oauth2/consent?req="
            + URLEncoder.encode(key, StandardCharsets.UTF_8));
  }

  private boolean isBrowserAuthorizationRequest(HttpServletRequest request) {
    return this.authorizationRequestMatcher.matches(request) && HTML_MATCHER.matches(request);
  }

  private static RequestMatcher htmlMatcher() {
    MediaTypeRequestMatcher matcher = new MediaTypeRequestMatcher(MediaType.TEXT_HTML);
    matcher.setIgnoredMediaTypes(Set.of(MediaType.ALL));
    return matcher;
  }
}
