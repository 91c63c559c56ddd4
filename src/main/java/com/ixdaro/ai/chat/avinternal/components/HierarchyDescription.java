package com.ixdaro.ai.chat.avinternal.components;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/** Configured description of a hierarchy, bound from {@code atoti.ai.context.cubes[*].dimensions[*].hierarchies}. */
@Getter
@Setter
@ToString
@EqualsAndHashCode
public class HierarchyDescription {
  /** The hierarchy name. */
  private String name;

  /** Description of the hierarchy, appended to the one from the cube discovery; "" when not configured. */
  private String description = "";

  /** Descriptions of the hierarchy's levels; empty when none is configured. */
  private List<LevelDescription> levels = new ArrayList<>();

  /**
   * Creates a hierarchy description.
   *
   * @param name the hierarchy name
   * @param description the hierarchy description
   * @param levels the level descriptions, kept as passed
   * @return a new {@code HierarchyDescription}
   */
  public static HierarchyDescription create(
      final String name, final String description, final List<LevelDescription> levels) {
    final var hierarchyDescription = new HierarchyDescription();
    hierarchyDescription.setName(name);
    hierarchyDescription.setDescription(description);
    hierarchyDescription.setLevels(levels);
    return hierarchyDescription;
  }
}
