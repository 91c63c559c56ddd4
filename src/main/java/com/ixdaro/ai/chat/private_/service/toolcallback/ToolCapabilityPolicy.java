package com.ixdaro.ai.chat.private_.service.toolcallback;

/** Decides which tools the agent may actually call. */
public interface ToolCapabilityPolicy {

  /**
   * Whether a tool carrying this capability may be exposed to the agent.
   *
   * @param capability a capability, as declared by {@link ToolCapability#value()}
   */
  boolean isAllowed(String capability);

  /**
   * Whether experimental tools are exposed to the agent.
   *
   * @return whether experimental tools are allowed
   */
  boolean allowsExperimentalTools();

  /**
   * Whether a {@link ToolCapability#extra() opt-in} tool has been explicitly requested.
   *
   * @param toolName the name of the opt-in tool
   */
  boolean isExtraToolRequested(final String toolName);
}
