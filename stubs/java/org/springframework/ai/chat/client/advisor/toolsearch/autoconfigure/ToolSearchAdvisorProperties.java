// Stand-in for Spring AI's tool search advisor auto-configuration (not served): only the members this project calls.
package org.springframework.ai.chat.client.advisor.toolsearch.autoconfigure;

import org.springframework.boot.context.properties.ConfigurationProperties;

/** Settings of the tool search advisor. */
@ConfigurationProperties(ToolSearchAdvisorProperties.CONFIG_PREFIX)
public class ToolSearchAdvisorProperties {

  public static final String CONFIG_PREFIX = "spring.ai.chat.client.tool-search-advisor";

  /** Whether tool search is on. */
  private boolean enabled;

  /** Order of the advisor among the chat client's advisors. */
  private int advisorOrder = Integer.MIN_VALUE + 300;

  /** Whether the tool names found by earlier searches of a conversation are kept offered. */
  private boolean referenceToolNameAccumulation;

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public int getAdvisorOrder() {
    return advisorOrder;
  }

  public void setAdvisorOrder(int advisorOrder) {
    this.advisorOrder = advisorOrder;
  }

  public boolean isReferenceToolNameAccumulation() {
    return referenceToolNameAccumulation;
  }

  public void setReferenceToolNameAccumulation(boolean referenceToolNameAccumulation) {
    this.referenceToolNameAccumulation = referenceToolNameAccumulation;
  }
}
