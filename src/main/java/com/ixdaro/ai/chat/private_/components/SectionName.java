package com.ixdaro.ai.chat.private_.components;

/**
 * Used to reference a section of an entity.
 */
public enum SectionName {
  /**
   * Reordering these constants changes their ordinal values.
   */
  DASHBOARD,
  PAGE,
  WIDGET
}
