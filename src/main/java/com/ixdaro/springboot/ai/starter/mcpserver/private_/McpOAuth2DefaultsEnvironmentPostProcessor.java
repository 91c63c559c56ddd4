/*
 * Adds MCP OAuth2 endpoint defaults to the environment at startup, but only when at least one
 * listed plugin class can be loaded by the application's class loader. When it acts, it defaults
 * the endpoint to enabled. It picks the external mode and copies the JWT issuer URI into the
 * authorization servers when that property has text. Otherwise it picks the self-issued mode.
 */
package com.ixdaro.springboot.ai.starter.mcpserver.private_;

import com.ixdaro.ai.common.private_.properties.DefaultPropertiesUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.boot.EnvironmentPostProcessor;
import org.springframework.boot.SpringApplication;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

/**
 * Enables the MCP server OAuth2 endpoint by default when an AI provider is on the classpath. The
 * defaults go to the default properties, so any other property source overrides them, e.g. {@code
 * atoti.server.endpoint.mcp.oauth2.enabled=false}.
 */
public class McpOAuth2DefaultsEnvironmentPostProcessor implements EnvironmentPostProcessor {

  static final List<String> AI_PROVIDER_PLUGIN_CLASS_NAMES =
      List.of(
          "com.ixdaro.atoti.ai.openai.internal.OpenAiPlugin",
          "com.ixdaro.atoti.ai.bedrock.internal.BedrockPlugin");

  static final String OIDC_ISSUER_URI_PROPERTY =
      "spring.security.oauth2.resourceserver.jwt.issuer-uri";

  static final String ENABLED_PROPERTY = "atoti.server.endpoint.mcp.oauth2.enabled";

  static final String MODE_PROPERTY = "atoti.server.endpoint.mcp.oauth2.mode";

  static final String AUTHORIZATION_SERVERS_PROPERTY =
      "atoti.server.endpoint.mcp.oauth2.authorization-servers";

  private final List<String> providerPluginClassNames;

  public McpOAuth2DefaultsEnvironmentPostProcessor() {
    this(AI_PROVIDER_PLUGIN_CLASS_NAMES);
  }

  /**
   * Lets code in the package check against another list of class names; the public constructor
   * passes the fixed list.
   */
  McpOAuth2DefaultsEnvironmentPostProcessor(final List<String> providerPluginClassNames) {
    this.providerPluginClassNames = providerPluginClassNames;
  }

  @Override
  public void postProcessEnvironment(
      final ConfigurableEnvironment environment, final SpringApplication application) {
    final ClassLoader classLoader = application.getClassLoader();
    // One loadable class is enough; an empty list matches nothing, so no default is added.
    final boolean providerPluginPresent =
        providerPluginClassNames.stream()
            .anyMatch(name -> ClassUtils.isPresent(name, classLoader));

    if (!providerPluginPresent) {
      return;
    }

    final String oidcIssuer = environment.getProperty(OIDC_ISSUER_URI_PROPERTY);
    final Map<String, Object> defaults = new HashMap<>();
    defaults.put(ENABLED_PROPERTY, "true");
    // A blank or whitespace-only issuer counts as absent, so the mode then falls back to
    // self-issued and no authorization servers default is set.
    if (StringUtils.hasText(oidcIssuer)) {
      defaults.put(MODE_PROPERTY, "external");
      defaults.put(AUTHORIZATION_SERVERS_PROPERTY, oidcIssuer);
    } else {
      defaults.put(MODE_PROPERTY, "self-issued");
    }

    // Whether these entries are actually added is decided by the helper, which gets the whole map
    // at once.
    DefaultPropertiesUtils.addMissing(defaults, environment);
  }
}
