package com.ixdaro.springboot.ai.starter.chat.private_;

import com.ixdaro.ai.common.private_.properties.DefaultPropertiesUtils;
import com.ixdaro.lic.licensing.internal.Licensing;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.EnvironmentPostProcessor;
import org.springframework.boot.SpringApplication;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * Applies the default tool-search configuration. These are baseline {@code
 * DefaultPropertiesPropertySource} defaults ({@code addOrMerge}), so any property a user sets still overrides them.
 */
public class ToolSearchDefaultsEnvironmentPostProcessor implements EnvironmentPostProcessor {

  @Override
  public void postProcessEnvironment(
      final ConfigurableEnvironment environment, final SpringApplication application) {
    final Map<String, Object> defaultProperties = new HashMap<>();

    // (1) `lucene` tool index.
    defaultProperties.put("spring.ai.chat.client.tool-search-advisor.tool-index-type", "lucene");

    // (2) Reference tool name accumulation disabled.
    defaultProperties.put(
        "spring.ai.chat.client.tool-search-advisor.reference-tool-name-accumulation",
        String.valueOf(false));

    // (3) Enabled only with an active Atoti AI Essentials license.
    if (Licensing.getLicense().getAiEssentialsEnabled()) {
      defaultProperties.put(
          "spring.ai.chat.client.tool-search-advisor.enabled", String.valueOf(true));
    }

    // The values are merged into the lowest-precedence default properties source, which is kept if
    // it already exists.
    DefaultPropertiesUtils.addMissing(defaultProperties, environment);
  }
}
