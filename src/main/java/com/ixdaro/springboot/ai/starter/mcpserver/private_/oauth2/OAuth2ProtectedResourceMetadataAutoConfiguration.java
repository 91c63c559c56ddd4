package com.ixdaro.springboot.ai.starter.mcpserver.private_.oauth2;

import com.ixdaro.ai.common.private_.license.ConditionalOnAiExtensionLicense;
import com.ixdaro.springboot.ai.starter.mcpserver.private_.AtotiMcpServerAutoConfiguration;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.util.Assert;

/**
 * Auto-configuration that exposes the OAuth 2.0 Protected Resource Metadata document
 * ({@code /.well-known/oauth-protected-resource}) for the embedded MCP server (RFC 9728).
 *
 * <p>The auto-configuration is activated only when:
 *
 * <ul>
 *   <li>{@code atoti.server.endpoint.mcp.oauth2.enabled=true}
 *   <li>an AI extension license is available
 * </ul>
 *
 * <p>It runs after {@link AtotiMcpServerAutoConfiguration}.
 */
@AutoConfiguration
@ConditionalOnAiExtensionLicense
@ConditionalOnProperty(
    name = "atoti.server.endpoint.mcp.oauth2.enabled",
    havingValue = "true",
    matchIfMissing = false)
@EnableConfigurationProperties(OAuth2ProtectedResourceMetadataProperties.class)
@AutoConfigureAfter(AtotiMcpServerAutoConfiguration.class)
public class OAuth2ProtectedResourceMetadataAutoConfiguration {

  private final OAuth2ProtectedResourceMetadataProperties properties;

  /**
   * Creates the auto-configuration with the given properties.
   *
   * @param properties the OAuth2 properties configured by the user
   */
  public OAuth2ProtectedResourceMetadataAutoConfiguration(
      OAuth2ProtectedResourceMetadataProperties properties) {
    // Issuers are checked at construction, so a misconfiguration fails startup rather than
    // publishing a document with no authorization servers. SELF_ISSUED is exempt because the
    // controller then falls back to the resource itself.
    if (properties.getMode() != OAuth2ProtectedResourceMetadataProperties.Mode.SELF_ISSUED) {
      // This throws IllegalArgumentException when the list is null or empty.
      Assert.notEmpty(
          properties.getAuthorizationServers(),
          "atoti.server.endpoint.mcp.oauth2.authorization-servers must contain at least one"
              + " authorization server URL when atoti.server.endpoint.mcp.oauth2.enabled=true and"
              + " atoti.server.endpoint.mcp.oauth2.mode=external");
    }
    this.properties = properties;
  }

  /**
   * Registers the controller exposing the {@code oauth-protected-resource} metadata document.
   *
   * @return the controller
   */
  @Bean
  @ConditionalOnMissingBean
  OAuth2ProtectedResourceMetadataController oauth2ProtectedResourceMetadataController() {
    return new OAuth2ProtectedResourceMetadataController(properties);
  }

  /**
   * Registers the entry point enriching {@code WWW-Authenticate} challenges with the
   * {@code resource_metadata} URL (RFC 9728 Section 5.1).
   *
   * <p>The bean is registered with name {@code mcpOAuth2AuthenticationEntryPoint}.
   *
   * @return the entry point
   */
  @Bean(name = "mcpOAuth2AuthenticationEntryPoint")
  @ConditionalOnMissingBean(name = "mcpOAuth2AuthenticationEntryPoint")
  McpBearerAuthenticationEntryPoint mcpOAuth2AuthenticationEntryPoint() {
    return new McpBearerAuthenticationEntryPoint(properties);
  }
}
