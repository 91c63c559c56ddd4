package com.ixdaro.ai.chat.avinternal.components;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/** Configured description of a level, bound from {@code atoti.ai.context.cubes[*].dimensions[*].hierarchies[*].levels}. */
@Getter
@Setter
@ToString
@EqualsAndHashCode
public class LevelDescription {
  /** The level name. */
  private String name;

  /** Description of the level, appended to the one from the cube discovery; "" when not configured. */
  private String description = "";

  /**
   * Creates a level description.
   *
   * @param name the level name
   * @param description the level description
   * @return a new {@code LevelDescription}
   */
  public static LevelDescription create(final String name, final String description) {
    final var levelDescription = new LevelDescription();
    levelDescription.setName(name);
    levelDescription.setDescription(description);
    return levelDescription;
  }
}
