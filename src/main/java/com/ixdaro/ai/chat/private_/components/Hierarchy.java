package com.ixdaro.ai.chat.private_.components;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;

/**
 * Used to transmit hierarchy information to the user.
 */
@Data
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@SuppressWarnings("NullAway")
public class Hierarchy {

  /**
   * Public no-arg constructor for JSON deserialization. The full constructor is private, so code
   * builds instances through create.
   */
  public Hierarchy() {}

  /**
   * @param hierarchyName Name of the hierarchy.
   * @param dimensionName Name of the dimension containing the hierarchy.
   * @param description Description of the hierarchy.
   */
  private Hierarchy(final String hierarchyName, final String dimensionName, final String description) {
    this.hierarchyName = hierarchyName;
    this.dimensionName = dimensionName;
    this.description = description;
  }

  public static Hierarchy create(final HierarchyIdentifier hierarchyIdentifier, final String description) {
    return new Hierarchy(hierarchyIdentifier.getHierarchyName(), hierarchyIdentifier.getDimensionName(), description);
  }

  public HierarchyIdentifier toHierarchyIdentifier() {
    // HierarchyIdentifier takes the dimension first and then the hierarchy, the reverse of the
    // private constructor's order.
    return new HierarchyIdentifier(this.dimensionName, this.hierarchyName);
  }

  /**
   * Name of the hierarchy.
   */
  private String hierarchyName;

  /**
   * Name of the dimension containing the hierarchy.
   */
  private String dimensionName;

  /**
   * Description of the hierarchy.
   */
  private String description;
}
