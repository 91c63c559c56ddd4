package com.ixdaro.ai.chat.private_.components;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;

/**
 * Used to transmit dimension information to the user.
 */
@Data
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@SuppressWarnings("NullAway")
public class Dimension {

  /**
   * Public no-arg constructor for JSON deserialization. The full constructor is private, so code
   * builds instances through create.
   */
  public Dimension() {}

  /**
   * @param name Name of the dimension.
   * @param description Description of the dimension.
   */
  private Dimension(final String name, final String description) {
    this.name = name;
    this.description = description;
  }

  /**
   * Creates a {@link Dimension} instance from its name and description.
   *
   * @param name name of the dimension
   * @param description description of the dimension
   * @return dimension instance
   */
  public static Dimension create(final String name, final String description) {
    return new Dimension(name, description);
  }

  /**
   * Name of the dimension.
   */
  private String name;

  /**
   * Description of the dimension.
   */
  private String description;
}
