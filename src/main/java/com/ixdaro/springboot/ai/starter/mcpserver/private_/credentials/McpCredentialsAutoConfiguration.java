package com.ixdaro.springboot.ai.starter.mcpserver.private_.credentials;

import com.ixdaro.ai.common.private_.license.ConditionalOnAiExtensionLicense;
import com.ixdaro.tech.core.api.security.IAuthorityComparator;
import com.ixdaro.web.spring.internal.config.JwtProperties;
import com.ixdaro.web.spring.internal.jwt.JwtUtil;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.ViewControllerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Auto-configuration of the MCP credentials helper: the token minter, the management REST API and
 * the packaged UI bundle. Activated only when {@code atoti.mcp.credentials.enabled=true}.
 *
 * <p>The security chain is imported from {@link McpCredentialsSecurityConfig} via {@link Import}.
 */
@AutoConfiguration
@ConditionalOnAiExtensionLicense
@ConditionalOnProperty(name = "atoti.mcp.credentials.enabled", havingValue = "true")
@EnableConfigurationProperties(McpCredentialsProperties.class)
@Import(McpCredentialsSecurityConfig.class)
public class McpCredentialsAutoConfiguration {
    /**
     * @return the minter built from the Atoti-managed JWT private key, producing RS512-signed JWTs.
     */
    @Bean
    @ConditionalOnMissingBean
    public McpTokenMinter mcpTokenMinter(
            final JwtProperties jwtProperties,
            final ObjectProvider<IAuthorityComparator> authorityComparatorProvider) {
        // The comparator is optional. getIfAvailable yields null when no IAuthorityComparator bean
        // exists, and the minter then keeps the authorities in the order it receives them. The key
        // is parsed once, when the bean is created, not on each request.
        return new McpTokenMinter(
                JwtUtil.parseRsaPrivateKey(jwtProperties.privateKey()),
                authorityComparatorProvider.getIfAvailable());
    }

    /** @return the management REST API. */
    @Bean
    @ConditionalOnMissingBean
    public McpCredentialsController mcpCredentialsController(
            final McpTokenMinter minter, final McpCredentialsProperties properties) {
        return new McpCredentialsController(minter, properties);
    }

    /**
     * Serves the bundle's static files (including its fonts) from {@code
     * classpath:/static/mcp-credentials/} and forwards the page URL, with or without a trailing
     * slash, to its {@code index.html}.
     */
    @Bean
    @ConditionalOnMissingBean(name = "mcpCredentialsWebMvcConfigurer")
    public WebMvcConfigurer mcpCredentialsWebMvcConfigurer() {
        // The bean name is what @ConditionalOnMissingBean checks, so any application bean named
        // mcpCredentialsWebMvcConfigurer replaces this whole configurer, both resource and view
        // mappings.
        return new WebMvcConfigurer() {
            @Override
            public void addResourceHandlers(final ResourceHandlerRegistry registry) {
                // This pattern covers a single path segment only, so files in subfolders are not
                // served by it. That is why fonts get their own handler below.
                registry.addResourceHandler("/mcp-credentials/{filename:.+}")
                        .addResourceLocations("classpath:/static/mcp-credentials/");
                registry.addResourceHandler("/mcp-credentials/fonts/{filename:.+}")
                        .addResourceLocations("classpath:/static/mcp-credentials/fonts/");
            }

            @Override
            public void addViewControllers(final ViewControllerRegistry registry) {
                // Both the bare and the trailing-slash path are forwarded to the page's HTML.
                registry.addViewController("/mcp-credentials")
                        .setViewName("forward:/mcp-credentials/index.html");
                // Without this mapping, a request ending in a slash would not reach index.html,
                // since the bare mapping above does not cover it.
                registry.addViewController("/mcp-credentials/")
                        .setViewName("forward:/mcp-credentials/index.html");
            }
        };
    }
}
