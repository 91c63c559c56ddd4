package com.ixdaro.springboot.ai.starter.common.private_;

import com.ixdaro.ai.common.private_.properties.DefaultPropertiesUtils;

import java.util.Map;

import org.springframework.boot.EnvironmentPostProcessor;
import org.springframework.boot.SpringApplication;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * Defaults the MCP server protocol to {@code STREAMABLE}. It is a {@code DefaultPropertiesPropertySource} default, so a user-set
 * {@code spring.ai.mcp.server.protocol} still overrides it.
 */
public class McpServerDefaultsEnvironmentPostProcessor implements EnvironmentPostProcessor {

  @Override
  public void postProcessEnvironment(
      final ConfigurableEnvironment environment, final SpringApplication application) {
    // This is a lowest-precedence default, merged with any default properties already present.
    DefaultPropertiesUtils.addMissing(
        Map.of("spring.ai.mcp.server.protocol", "STREAMABLE"), environment);
  }
}
