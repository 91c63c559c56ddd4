package com.ixdaro.ai.autoexplain.private_.constants.drilldown.utils;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;

/**
 * Represents a member of a multidimensional database.
 * @param memberName identifier of the member
 * @param dimensionName name of the dimension hosting the member
 * @param hierarchyName name of the hierarchy hosting the member
 * @param levelName name of the level hosting the member
 */
public record IdentifiedMemberDeclaration(String memberName, String dimensionName, String hierarchyName, String levelName) {
  private static final String SEPARATOR = "@";

  /**
   * Parses a coordinate description in the format "MemberName@LevelName@HierarchyName@DimensionName."
   * Note that the member name is allowed to contain the separator: only the last three occurrences of the separator are used to split the level, hierarchy and dimension tokens.
   * @param declaration coordinate description
   * @return coordinate
   * @throws IllegalArgumentException if the provided description does not have the expected format
   */
  public static IdentifiedMemberDeclaration parse(String declaration) {
    // Splits from the right so the member name may contain the separator. Example: "a@b@L@H@D"
    // gives member "a@b", level L, hierarchy H and dimension D.
    int dimensionSeparator = declaration.lastIndexOf(SEPARATOR);
    int hierarchySeparator = declaration.lastIndexOf(SEPARATOR, dimensionSeparator - 1);
    int levelSeparator = declaration.lastIndexOf(SEPARATOR, hierarchySeparator - 1);

    // With fewer than three separators lastIndexOf returns -1, and every later search from a
    // negative index also returns -1, so checking the last one covers all cases. "@L@H@D" passes
    // with an empty member name.
    if(levelSeparator < 0) {
      throw new IllegalArgumentException("Invalid member information format: expected '%s' but got '%s'".formatted("memberName@levelName@hierarchyName@dimensionName", declaration));
    }

    // Arguments follow the record order (member, dimension, hierarchy, level), not the text order.
    return new IdentifiedMemberDeclaration(declaration.substring(0, levelSeparator), declaration.substring(dimensionSeparator + 1), declaration.substring(hierarchySeparator + 1, dimensionSeparator), declaration.substring(levelSeparator + 1, hierarchySeparator));
  }

  /**
   * Returns the dimension, hierarchy and level tokens as a level identifier object
   * @return level identifier
   */
  public LevelIdentifier toLevelIdentifier() {
    return new LevelIdentifier(dimensionName, hierarchyName, levelName);
  }

  /**
   * Returns the dimension, hierarchy and level tokens as a level identifier description string
   * @return string representation of a level identifier.
   */
  public String toLevelDescription() {
    return LevelIdentifier.toDescription(dimensionName, hierarchyName, levelName);
  }
}
