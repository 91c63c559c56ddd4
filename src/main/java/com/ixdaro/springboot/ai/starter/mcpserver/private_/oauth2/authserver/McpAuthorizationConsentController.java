package com.ixdaro.springboot.ai.starter.mcpserver.private_.oauth2.authserver;

import io.swagger.v3.oas.annotations.Hidden;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.oauth2.core.endpoint.OAuth2ParameterNames;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository;
import org.springframework.security.oauth2.server.authorization.settings.AuthorizationServerSettings;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.thymeleaf.context.WebContext;
import org.thymeleaf.spring6.SpringTemplateEngine;
import org.thymeleaf.templatemode.TemplateMode;
import org.thymeleaf.templateresolver.ClassLoaderTemplateResolver;
import org.thymeleaf.web.servlet.JakartaServletWebApplication;

/**
 * Consent screen of the MCP Authorization Server's pre-authorize consent interlude ({@code
 * atoti.server.endpoint.mcp.oauth2.authserver.consent}).
 *
 * <p>{@link #consent} renders {@code templates/consent.html} with the client name and the requested
 * scopes the client registered; {@link #decide} records the decision in the session-scoped {@link
 * McpConsentSession} and either redirects back to the authorization endpoint held in {@link
 * #authorizationEndpoint} (grant) or sends {@code access_denied} to the client's registered redirect
 * URI (deny).
 */
@RestController
@Hidden
@ConditionalOnMcpConsentEnabled
public final class McpAuthorizationConsentController {

  /** The consent page path. */
  public static final String CONSENT_PAGE_URL = "/oauth2/consent";

  /** The paused-request key the consent page posts back. */
  public static final String REQUEST_KEY_PARAM = "req";

  private static final String DECISION_PARAM = "decision";
  private static final String DECISION_ALLOW = "allow";

  private final RegisteredClientRepository registeredClientRepository;
  private final String authorizationEndpoint;
  private final SpringTemplateEngine templateEngine = createConsentTemplateEngine();

  /**
   * @param registeredClientRepository resolves the requesting client
   * @param authorizationServerSettings supplies the authorization endpoint a granted return is
   *     redirected to
   */
  public McpAuthorizationConsentController(
      RegisteredClientRepository registeredClientRepository,
      AuthorizationServerSettings authorizationServerSettings) {
    this.registeredClientRepository = registeredClientRepository;
    this.authorizationEndpoint = authorizationServerSettings.getAuthorizationEndpoint();
  }

  /**
   * Renders the consent page for the paused authorization request {@code req}. A missing request,
   * or an unknown client, is a bad request, not a consent page.
   *
   * @param requestKey key of the paused authorization request
   * @param request request
   * @param response response
   * @return rendered html page.
   */
  @GetMapping(value = CONSENT_PAGE_URL, produces = MediaType.TEXT_HTML_VALUE)
  public ResponseEntity<String> consent(
      @RequestParam(name = REQUEST_KEY_PARAM) String requestKey,
      HttpServletRequest request,
      HttpServletResponse response) {
    // Both handlers start with this lookup, so an unknown, stale or already consumed key gets a
    // 400 before any client lookup or redirect.
    var pendingQuery = McpConsentSession.pending(request, requestKey);
    if (pendingQuery == null) {
      return ResponseEntity.badRequest()
          .contentType(MediaType.TEXT_PLAIN)
          .body("No pending authorization request");
    }
    var params = parseQuery(pendingQuery);
    // The client_id comes from the paused query rather than from this request's parameters;
    // parseQuery keeps only its first occurrence.
    var registeredClient = registeredClientRepository.findByClientId(params.get(OAuth2ParameterNames.CLIENT_ID));
    if (registeredClient == null) {
      return ResponseEntity.badRequest().contentType(MediaType.TEXT_PLAIN).body("Unknown client_id");
    }
    var requestedScopes = new ArrayList<String>();
    // Only requested scopes that the client registered are shown, in requested order and without
    // duplicates. For example, a request for "read write admin" from a client registered with
    // {read, write} shows read and write.
    for (var requested : parseScopes(params.get(OAuth2ParameterNames.SCOPE))) {
      if (registeredClient.getScopes().contains(requested)) {
        requestedScopes.add(requested);
      }
    }
    var application = JakartaServletWebApplication.buildApplication(request.getServletContext());
    var context = new WebContext(application.buildExchange(request, response));
    context.setVariable("requestKey", requestKey);
    context.setVariable("clientName", registeredClient.getClientName());
    context.setVariable("scopes", requestedScopes);
    // Expose the CSRF token, when present, so the consent form can include it.
    var csrf = request.getAttribute("_csrf");
    if (csrf != null) {
      context.setVariable("_csrf", csrf);
    }
    var html = templateEngine.process("consent", context);
    // Both headers forbid rendering the consent page inside a frame on another page.
    return ResponseEntity.ok()
        .contentType(MediaType.TEXT_HTML)
        .header("X-Frame-Options", "DENY")
        .header("Content-Security-Policy", "frame-ancestors 'none'")
        .body(html);
  }

  /**
   * Records the consent decision for the paused authorization request {@code req}. A grant
   * redirects back to the Authorization Server's authorization endpoint with the paused query; a
   * deny clears the request and redirects an {@code access_denied} error to the client's registered
   * redirect.
   *
   * @param requestKey key of the paused authorization request
   * @param decision {@code allow} to grant; anything else denies
   * @param request request
   * @return a redirect (grant: to the authorization endpoint; deny: {@code access_denied} at the
   *     client's redirect), or a bad request
   */
  @PostMapping(CONSENT_PAGE_URL)
  public ResponseEntity<String> decide(
      @RequestParam(name = REQUEST_KEY_PARAM) String requestKey,
      @RequestParam(name = DECISION_PARAM, required = false) String decision,
      HttpServletRequest request) {
    var pendingQuery = McpConsentSession.pending(request, requestKey);
    if (pendingQuery == null) {
      return ResponseEntity.badRequest()
          .contentType(MediaType.TEXT_PLAIN)
          .body("No pending authorization request");
    }
    // Only the exact value "allow" grants. An absent parameter (null) or any other value takes the
    // deny path.
    if (DECISION_ALLOW.equals(decision)) {
      // The grant is recorded before redirecting, so the session already holds it when the
      // replayed query reaches the authorization endpoint.
      McpConsentSession.grant(request, requestKey);
      // The endpoint is servlet-relative, so the context path is prepended. For example, context
      // "/app" gives "/app/oauth2/authorize?" followed by the paused query.
      return redirect(request.getContextPath() + authorizationEndpoint + "?" + pendingQuery);
    }
    // The key is consumed before validation, so a deny ends the paused request even when the
    // redirect URI is then rejected.
    McpConsentSession.removePending(request, requestKey);
    var params = parseQuery(pendingQuery);
    var redirectUri = params.get(OAuth2ParameterNames.REDIRECT_URI);
    var registeredClient = registeredClientRepository.findByClientId(params.get(OAuth2ParameterNames.CLIENT_ID));
    // The error is only ever redirected to a URI that exactly matches one the client registered;
    // anything else gets a 400 with no redirect.
    if (registeredClient == null
        || redirectUri == null
        || !registeredClient.getRedirectUris().contains(redirectUri)) {
      return ResponseEntity.badRequest().contentType(MediaType.TEXT_PLAIN).body("Invalid redirect_uri");
    }
    // A registered URI that already has a query x=1 becomes "?x=1&error=access_denied".
    var separator = redirectUri.contains("?") ? "&" : "?";
    var location = redirectUri + separator + OAuth2ParameterNames.ERROR + "=access_denied";
    var clientState = params.get(OAuth2ParameterNames.STATE);
    // parseQuery decoded the state, so it is re-encoded here; a blank state is left out.
    if (StringUtils.hasText(clientState)) {
      location += "&" + OAuth2ParameterNames.STATE + "=" + URLEncoder.encode(clientState, StandardCharsets.UTF_8);
    }
    return redirect(location);
  }

  private static ResponseEntity<String> redirect(String location) {
    return ResponseEntity.status(HttpStatus.FOUND).header(HttpHeaders.LOCATION, location).build();
  }

  /** Parses an OAuth query string into its first occurrence of each decoded parameter. */
  private static Map<String, String> parseQuery(String query) {
    var params = new LinkedHashMap<String, String>();
    if (!StringUtils.hasText(query)) {
      return params;
    }
    for (var pair : query.split("&")) {
      // The split is at the first '=' only, so "a=b=c" gives a -> "b=c". A pair without '=' maps
      // to "". URLDecoder also turns '+' into a space.
      var eq = pair.indexOf('=');
      var name = eq >= 0 ? pair.substring(0, eq) : pair;
      var value = eq >= 0 ? pair.substring(eq + 1) : "";
      params.putIfAbsent(
          URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
    }
    return params;
  }

  /**
   * Splits on single spaces and skips the empty parts left by repeated spaces. A null or blank
   * scope gives an empty set.
   */
  private static Set<String> parseScopes(String scope) {
    var scopes = new LinkedHashSet<String>();
    if (StringUtils.hasText(scope)) {
      for (var part : scope.split(" ")) {
        if (StringUtils.hasText(part)) {
          scopes.add(part);
        }
      }
    }
    return scopes;
  }

  /** Standalone Thymeleaf engine resolving HTML templates from the classpath under {@code templates/}. */
  private static SpringTemplateEngine createConsentTemplateEngine() {
    // This engine is built once per controller and reused for every request. It reads templates
    // from the classpath independently of the application's view resolution.
    var templateResolver = new ClassLoaderTemplateResolver();
    templateResolver.setPrefix("templates/");
    templateResolver.setSuffix(".html");
    templateResolver.setCharacterEncoding("UTF-8");
    templateResolver.setTemplateMode(TemplateMode.HTML);
    var engine = new SpringTemplateEngine();
    engine.setTemplateResolver(templateResolver);
    return engine;
  }
}
