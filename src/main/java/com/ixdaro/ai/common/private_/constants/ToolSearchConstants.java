package com.ixdaro.ai.common.private_.constants;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/** Property keys and defaults for Spring AI's tool-search advisor. */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class ToolSearchConstants {

  /**
   * Distance between the tool-search advisor's order and each neighbour it places, leaving room
   * for other advisors in between.
   */
  private static final int ADVISOR_ORDER_GAP = 100;

  public static final String PREFIX = "spring.ai.chat.client.tool-search-advisor.";

  public static final String ENABLED_PROPERTY = PREFIX + "enabled";

  public static final String TOOL_INDEX_TYPE_PROPERTY = PREFIX + "tool-index-type";

  public static final String REFERENCE_TOOL_NAME_ACCUMULATION_PROPERTY =
      PREFIX + "reference-tool-name-accumulation";

  public static final String ADVISOR_ORDER_PROPERTY = PREFIX + "advisor-order";

  /**
   * Tool search is on by default. Set {@code spring.ai.chat.client.tool-search-advisor.enabled=false}
   * to disable it.
   */
  public static final boolean ENABLED = true;

  /** Lucene tool index by default. */
  public static final String TOOL_INDEX_TYPE = "lucene";

  /** Reference-tool-name accumulation is off by default. */
  public static final boolean REFERENCE_TOOL_NAME_ACCUMULATION = false;

  /** Order of an advisor placed directly before the tool-search advisor. */
  public static int requestBindingAdvisorOrder(int toolSearchAdvisorOrder) {
    // Lower order runs earlier, so this advisor precedes tool search. For example, order 500 gives
    // 400.
    return toolSearchAdvisorOrder - ADVISOR_ORDER_GAP;
  }

  /** Order of an advisor placed directly after the tool-search advisor. */
  public static int clientToolsAdvisorOrder(int toolSearchAdvisorOrder) {
    // For example, 500 gives 600. This is plain int arithmetic, so an order within 100 of
    // Integer.MAX_VALUE wraps to a negative value.
    return toolSearchAdvisorOrder + ADVISOR_ORDER_GAP;
  }
}
