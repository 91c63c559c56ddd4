package com.ixdaro.ai.common.private_.properties;

import java.util.HashMap;
import java.util.Map;

import lombok.experimental.UtilityClass;

import org.springframework.boot.env.DefaultPropertiesPropertySource;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertySource;

/** Adds defaults to the lowest-precedence default properties of the environment. */
@UtilityClass
public class DefaultPropertiesUtils {

  /**
   * Merges {@code defaults} into the default properties, leaving out the keys that the
   * application's own default properties already hold: {@code addOrMerge} alone would put the new
   * values over them.
   */
  public static void addMissing(
      final Map<String, Object> defaults, final ConfigurableEnvironment environment) {
    final Map<String, Object> missingDefaults = new HashMap<>(defaults);
    final PropertySource<?> existingDefaults =
        environment.getPropertySources().get(DefaultPropertiesPropertySource.NAME);
    if (existingDefaults != null) {
      missingDefaults.keySet().removeIf(existingDefaults::containsProperty);
    }
    DefaultPropertiesPropertySource.addOrMerge(missingDefaults, environment.getPropertySources());
  }
}
