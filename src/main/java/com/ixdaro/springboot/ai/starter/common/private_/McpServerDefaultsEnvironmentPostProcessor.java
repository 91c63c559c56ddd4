package com.ixdaro.springboot.ai.starter.common.private_;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.EnvironmentPostProcessor;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.DefaultPropertiesPropertySource;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertySource;

/**
 * Defaults the MCP server protocol to {@code STREAMABLE}. It is a {@code DefaultPropertiesPropertySource} default, so a user-set
 * {@code spring.ai.mcp.server.protocol} still overrides it.
 */
public class McpServerDefaultsEnvironmentPostProcessor implements EnvironmentPostProcessor {

  @Override
  public void postProcessEnvironment(
      final ConfigurableEnvironment environment, final SpringApplication application) {
    final Map<String, Object> defaults =
        new HashMap<>(Map.of("spring.ai.mcp.server.protocol", "STREAMABLE"));
    final PropertySource<?> existingDefaults =
        environment.getPropertySources().get(DefaultPropertiesPropertySource.NAME);
    if (existingDefaults != null) {
      defaults.keySet().removeIf(existingDefaults::containsProperty);
    }
    // This is a lowest-precedence default, merged with any default properties already present.
    DefaultPropertiesPropertySource.addOrMerge(defaults, environment.getPropertySources());
  }
}
