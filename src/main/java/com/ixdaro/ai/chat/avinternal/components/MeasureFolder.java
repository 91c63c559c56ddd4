package com.ixdaro.ai.chat.avinternal.components;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A measure folder with its description, bound from {@code atoti.ai.context.cubes[*].measure-folders}
 * and also exchanged with the tools. Equal when name and description are equal.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
public class MeasureFolder {
  /** The folder name; "rootFolder" stands for the measures without folder. */
  private String name;

  /** Description of the folder; "" when not configured. */
  private String description = "";

  /**
   * Creates a measure folder.
   *
   * @param name the folder name
   * @param description the folder description
   * @return a new {@code MeasureFolder}
   */
  public static MeasureFolder create(final String name, final String description) {
    final var measureFolder = new MeasureFolder();
    measureFolder.setName(name);
    measureFolder.setDescription(description);
    return measureFolder;
  }
}
