package com.ixdaro.ai.chat.avinternal.components;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/** Configured description of a measure, bound from {@code atoti.ai.context.cubes[*].measures}. */
@Getter
@Setter
@ToString
@EqualsAndHashCode
public class MeasureDescription {
  /** The measure name. */
  private String name;

  /** Description of the measure, appended to the one from the cube discovery; "" when not configured. */
  private String description = "";
}
