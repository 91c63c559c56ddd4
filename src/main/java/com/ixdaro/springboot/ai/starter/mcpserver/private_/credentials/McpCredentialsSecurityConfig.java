package com.ixdaro.springboot.ai.starter.mcpserver.private_.credentials;

import com.ixdaro.web.spring.api.security.dsl.AtotiServerHumanDsl;
import com.ixdaro.web.spring.api.security.dsl.HumanToMachineSecurityDsl;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.HttpStatusEntryPoint;
import org.springframework.security.web.authentication.LoginUrlAuthenticationEntryPoint;
import org.springframework.security.web.csrf.CookieCsrfTokenRepository;
import org.springframework.security.web.csrf.CsrfFilter;
import org.springframework.security.web.csrf.CsrfToken;
import org.springframework.security.web.csrf.CsrfTokenRequestAttributeHandler;
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;
import org.springframework.security.web.util.matcher.AnyRequestMatcher;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Security chain scoped to the MCP credentials page ({@code /mcp-credentials/**}). Reuses the
 * configured human-to-machine DSL: the user authenticates through the configured (human)
 * authentication mechanism and the page then mints the JWT for the authenticated session.
 *
 * <p>Registered through the {@link org.springframework.context.annotation.Import} on {@link
 * McpCredentialsAutoConfiguration}. The chain has a high precedence so that its {@code
 * /mcp-credentials/**} matcher is tried before broader chains.
 */
@Configuration
public class McpCredentialsSecurityConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger(McpCredentialsSecurityConfig.class);

    /**
     * API_PATH must stay inside BASE_PATH. Otherwise its 401 entry point would never be reached
     * through this chain.
     */
    static final String BASE_PATH = "/mcp-credentials/**";

    static final String API_PATH = "/mcp-credentials/api/**";

    /**
     * The redirectUrl names the bare page path, which the auto-configuration forwards to
     * index.html.
     */
    static final String PAGE_REDIRECT_TARGET = "/login/index.html?redirectUrl=/mcp-credentials";

    /**
     * Security chain for the credentials page. A browser reaching the page either already has a valid
     * session or is redirected to Atoti's login pane.
     */
    @Bean
    @Order(Ordered.HIGHEST_PRECEDENCE + 50)
    @ConditionalOnMissingBean(name = "mcpCredentialsFilterChain")
    public SecurityFilterChain mcpCredentialsFilterChain(
            final HttpSecurity http, final HumanToMachineSecurityDsl userDsl) throws Exception {
        // Atoti's DSL leaves CSRF disabled, so re-enable it explicitly: /mcp-credentials/** is
        // session-authenticated like the UI (not a token-authenticated API), and the endpoints mutate
        // server-side state (minting tokens), so CSRF is enforced for every method.
        http.with(
                new CsrfEnforcingHumanDsl(userDsl),
                dsl -> {
                    // This DSL configuration is essentially empty.
                });

        // The matcher confines this chain to the page. Without it, the chain's high precedence
        // would let it take every request ahead of the application's own chains. CsrfCookieEmitter
        // must come after CsrfFilter, because the token attribute only exists once CsrfFilter has
        // run.
        return http.securityMatcher(BASE_PATH)
                // Preflight requests are let through; everything else needs an authenticated user.
                .authorizeHttpRequests(
                        registry -> registry.requestMatchers(HttpMethod.OPTIONS).permitAll().anyRequest().authenticated())
                // REST/XHR paths (under /api/) get 401 instead of a login redirect.
                .exceptionHandling(
                        exceptionHandlingConfigurer ->
                                exceptionHandlingConfigurer
                                        .defaultAuthenticationEntryPointFor(
                                                new HttpStatusEntryPoint(HttpStatus.UNAUTHORIZED),
                                                PathPatternRequestMatcher.withDefaults().matcher(API_PATH))
                                        .defaultAuthenticationEntryPointFor(
                                                new LoginUrlAuthenticationEntryPoint(PAGE_REDIRECT_TARGET),
                                                AnyRequestMatcher.INSTANCE))
                .addFilterAfter(new CsrfCookieEmitter(), CsrfFilter.class)
                .build();
    }

    /**
     * Delegating {@link HumanToMachineSecurityDsl} that re-enables CSRF on the built chain. It
     * delegates every override (init, configure, https, login URL) and then applies its own {@code
     * csrf} customizer. The cookie token repository is HTTP-only {@code false} so the page's
     * JavaScript can echo the token in the {@code X-XSRF-TOKEN} header.
     */
    static final class CsrfEnforcingHumanDsl extends HumanToMachineSecurityDsl {
        private final HumanToMachineSecurityDsl delegate;

        CsrfEnforcingHumanDsl(final HumanToMachineSecurityDsl delegate) {
            this.delegate = delegate;
        }

        @Override
        public HumanToMachineSecurityDsl requestLogin(final String loginPageUrl) {
            // The delegate's result is returned, so further chained calls configure the delegate
            // rather than this wrapper. That is harmless, because init and configure forward to
            // the same delegate.
            return delegate.requestLogin(loginPageUrl);
        }

        @Override
        public AtotiServerHumanDsl forceHttps(final boolean forceHttps) {
            return delegate.forceHttps(forceHttps);
        }

        @Override
        public void init(final HttpSecurity http) {
            // Replicate the parent's builder wiring, then run its init (which, CSRF being disabled by
            // default, calls csrf.disable() on this same HttpSecurity instance).
            delegate.setBuilder(http);
            // The delegate's init must run before the http.csrf call below. If the order is
            // swapped, the delegate's csrf.disable() runs last and leaves CSRF off.
            delegate.init(http);
            LOGGER.info(
                    "Re-enabling CSRF on the MCP credentials chain (the configured "
                            + "HumanToMachineSecurityDsl '{}' disabled it by default).",
                    delegate.getClass().getName());
            // Re-enable CSRF on same HttpSecurity instance, which now overrides 'disable()'. The token
            // is kept in the XSRF-TOKEN cookie, readable by the page's JavaScript.
            http.csrf(
                    csrf ->
                            csrf.csrfTokenRepository(CookieCsrfTokenRepository.withHttpOnlyFalse())
                                    .csrfTokenRequestHandler(new CsrfTokenRequestAttributeHandler()));
        }

        /**
         * Only forwarding happens here. CSRF is set up in init, because csrf() customizers must be
         * registered before the chain is built.
         */
        @Override
        public void configure(final HttpSecurity http) {
            delegate.configure(http);
        }
    }

    /**
     * Forces the deferred CSRF token to be loaded, and thus saved to the cookie (the {@code
     * CookieCsrfTokenRepository} only writes the cookie when the token is actually loaded), for every
     * {@code /mcp-credentials/**} request reaching it, including safe GETs like the page, so the
     * page's JavaScript always has a token to echo in {@code X-XSRF-TOKEN}.
     *
     * <p>Placed right after the {@link CsrfFilter}, which exposes the token as a request attribute.
     */
    static final class CsrfCookieEmitter extends OncePerRequestFilter {
        @Override
        protected void doFilterInternal(
                final HttpServletRequest request,
                final HttpServletResponse response,
                final FilterChain filterChain)
                throws ServletException, IOException {
            // The attribute is null when CsrfFilter did not handle this request. The request then
            // passes on without a cookie being written.
            final var token = (CsrfToken) request.getAttribute(CsrfToken.class.getName());
            // Suppress errorprone to make this ignored call explicit
            @SuppressWarnings("ReturnValueIgnored")
            final String ignored = token != null ? token.getToken() : null;
            // The token is loaded before the chain continues, so the cookie is set before a later
            // handler can commit the response.
            filterChain.doFilter(request, response);
        }
    }
}
