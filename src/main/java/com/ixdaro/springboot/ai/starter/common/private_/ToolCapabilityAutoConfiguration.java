/*
 * Under an active AI Essentials license, binds atoti.ai.tools.* into a ToolCapabilityProperties
 * bean and wraps it in a PropertyToolCapabilityPolicy. Each of the two beans backs off when the
 * application supplies its own bean of that type.
 */
package com.ixdaro.springboot.ai.starter.common.private_;

import com.ixdaro.ai.chat.private_.properties.ToolCapabilityProperties;
import com.ixdaro.ai.chat.private_.service.toolcallback.PropertyToolCapabilityPolicy;
import com.ixdaro.ai.chat.private_.service.toolcallback.ToolCapabilityPolicy;
import com.ixdaro.ai.common.private_.license.ConditionalOnAiEssentialsLicense;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;

/**
 * Contributes the operator tool-capability properties ({@code atoti.ai.tools.*}) and the {@link ToolCapabilityPolicy} built from them,
 * gated behind an active Atoti AI Essentials license.
 */
@AutoConfiguration
@ConditionalOnAiEssentialsLicense
public class ToolCapabilityAutoConfiguration {

  /**
   * Binding is applied to the returned instance, so values set under atoti.ai.tools replace the
   * defaults it was constructed with.
   */
  @Bean
  @ConfigurationProperties("atoti.ai.tools")
  @ConditionalOnMissingBean
  public ToolCapabilityProperties toolCapabilityProperties() {
    return new ToolCapabilityProperties();
  }

  /**
   * Receives whichever ToolCapabilityProperties bean exists; a user-supplied one is not bound from
   * atoti.ai.tools by this class.
   */
  @Bean
  @ConditionalOnMissingBean
  public ToolCapabilityPolicy toolCapabilityPolicy(final ToolCapabilityProperties properties) {
    return new PropertyToolCapabilityPolicy(properties);
  }
}
