package com.ixdaro.tech.excel.addin.service.private_.service;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok derives boolean accessors without the "is" prefix, e.g. isDiscrete() and setDiscrete().
 * The all-args constructor takes fields in declaration order, so reordering or inserting a field
 * changes its signature for every caller.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ContextValueDescription implements Serializable {
  /** Serial version UID. */
  private static final long serialVersionUID = 60000L;

  /** The key to retrieve a context value  */
  private String contextValueKey;

  /** The name of the context value */
  private String contextValueName;

  /** A regex that tests if a {@link String} representation of the value is correct */
  private String validationRegex;

  /** Whether the context value is discrete */
  private boolean isDiscrete;

  /** If discrete, all the possible values */
  private List<String> availableValuesIfDiscrete;

  /** The value currently set for the context value */
  private String currentValue;

  /** Whether the context value can take a range of values */
  private boolean isRange;

  /** The minimal possible value */
  private Double minValue;

  /** The maximal possible value */
  private Double maxValue;

  /** The increments when operating on the context value */
  private Double increments;

  /** Whether the context value is boolean */
  private boolean isBoolean;

  /** A short text that describes the context value */
  private String description;

  /** The category of the context value */
  private String category;

  @Override
  public String toString() {
    // This hand-written toString replaces the Lombok one, so a new field must be appended here
    // too. Unset Double bounds print as "null".
    return "ContextValueDescription(contextValueKey=" + this.getContextValueKey() + ", contextValueName=" + this.getContextValueName() + ", validationRegex=" + this.getValidationRegex() + ", isDiscrete=" + this.isDiscrete() + ", availableValuesIfDiscrete=" + this.getAvailableValuesIfDiscrete() + ", currentValue=" + this.getCurrentValue() + ", isRange=" + this.isRange() + ", minValue=" + this.getMinValue() + ", maxValue=" + this.getMaxValue() + ", increments=" + this.getIncrements() + ", isBoolean=" + this.isBoolean() + ", description=" + this.getDescription() + ", category=" + this.getCategory() + ")";
  }
}
