package com.ixdaro.ai.chat.avinternal.components;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/** Configured description of a dimension, bound from {@code atoti.ai.context.cubes[*].dimensions}. */
@Getter
@Setter
@ToString
@EqualsAndHashCode
public class DimensionDescription {
  /** The dimension name. */
  private String name;

  /** Description of the dimension, appended to the one from the cube discovery; "" when not configured. */
  private String description = "";

  /** Descriptions of the dimension's hierarchies; empty when none is configured. */
  private List<HierarchyDescription> hierarchies = new ArrayList<>();

  /**
   * Creates a dimension description.
   *
   * @param name the dimension name
   * @param description the dimension description
   * @param hierarchies the hierarchy descriptions, kept as passed
   * @return a new {@code DimensionDescription}
   */
  public static DimensionDescription create(
      final String name, final String description, final List<HierarchyDescription> hierarchies) {
    final var dimensionDescription = new DimensionDescription();
    dimensionDescription.setName(name);
    dimensionDescription.setDescription(description);
    dimensionDescription.setHierarchies(hierarchies);
    return dimensionDescription;
  }
}
