package com.ixdaro.ai.chat.private_.service.toolcallback;

import com.ixdaro.ai.chat.private_.properties.ToolCapabilityProperties;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@RequiredArgsConstructor
public final class PropertyToolCapabilityPolicy implements ToolCapabilityPolicy {

  ToolCapabilityProperties properties;

  @Override
  public boolean isAllowed(final String capability) {
    return properties.getCapabilities().getOrDefault(capability, properties.getDefaultMode())
        == ToolCapabilityProperties.Mode.ALLOW;
  }

  @Override
  public boolean isExtraToolRequested(final String toolName) {
    return properties.getExtraTools().contains(toolName);
  }

  @Override
  public boolean allowsExperimentalTools() {
    return properties.isExperimental();
  }
}
