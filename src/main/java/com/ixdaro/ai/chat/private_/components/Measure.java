package com.ixdaro.ai.chat.private_.components;

import com.ixdaro.ai.chat.avinternal.components.MeasureFolder;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;

/**
 * Used to transmit measure information to the user.
 */
@Data
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@SuppressWarnings("NullAway")
public class Measure {

  /**
   * Public no-arg constructor for JSON deserialization. The full constructor is private, so code
   * builds instances through create.
   */
  public Measure() {}

  /**
   * @param name Name of the measure.
   * @param description Description of the measure.
   * @param folder Name of the folder containing the measure.
   */
  private Measure(final String name, final String description, final String folder) {
    this.name = name;
    this.description = description;
    this.folder = folder;
  }

  /**
   * Creates a {@link Measure} instance from its name, description and folder.
   *
   * @param name name of the measure
   * @param description description of the measure
   * @param folder folder containing the measure; only its name is kept
   * @return measure instance
   */
  public static Measure create(final String name, final String description, final MeasureFolder folder) {
    return new Measure(name, description, folder.getName());
  }

  /**
   * Name of the measure.
   */
  private String name;

  /**
   * Description of the measure.
   */
  private String description;

  /**
   * Name of the folder containing the measure ("rootFolder" for measures without folder).
   */
  private String folder;
}
