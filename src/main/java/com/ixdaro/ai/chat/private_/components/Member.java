package com.ixdaro.ai.chat.private_.components;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;

/**
 * Location containing and identifying a specific hierarchy member.
 */
@Data
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@SuppressWarnings("NullAway")
public class Member {

  public Member() {}

  /**
   * @param levelName Name of the level containing the member.
   * @param hierarchyName Name of the hierarchy containing the member.
   * @param dimensionName Name of the dimension containing the member.
   * @param namePath Path of the member in the levels tree.
   */
  private Member(final String levelName, final String hierarchyName, final String dimensionName, final String[] namePath) {
    this.levelName = levelName;
    this.hierarchyName = hierarchyName;
    this.dimensionName = dimensionName;
    // The array is kept as passed in, so later changes made by the caller show through here.
    this.namePath = namePath;
  }

  /**
   * Returns a Member instance.
   *
   * @param level Level containing the member.
   * @param namePath Path of the member in the levels tree.
   * @return the member that has been created.
   */
  public static Member create(final Level level, final String[] namePath) {
    // A null level is rejected up front, with a clear message, instead of failing while its names
    // are read.
    if (level == null) {
      throw new IllegalArgumentException("level must not be null to create a new Member.");
    }
    return new Member(level.getLevelName(), level.getHierarchyName(), level.getDimensionName(), namePath);
  }

  /**
   * Returns the level of the member.
   *
   * @return Level of the member.
   */
  @JsonIgnore
  public Level getLevel() {
    // The description is empty, so the returned level carries only its three names.
    LevelIdentifier levelIdentifier = new LevelIdentifier(dimensionName, hierarchyName, levelName);
    return Level.create(levelIdentifier, "");
  }

  /**
   * Returns the member name.
   *
   * @return The member name, last in the path.
   */
  @JsonIgnore
  public String getMemberName() {
    // Needs a non-null, non-empty path. An empty array throws ArrayIndexOutOfBoundsException. For
    // example, path {"A", "B", "C"} gives "C".
    return namePath[namePath.length - 1];
  }

  /**
   * Name of the level containing the member.
   */
  private String levelName;

  /**
   * Name of the hierarchy containing the member.
   */
  private String hierarchyName;

  /**
   * Name of the dimension containing the member.
   */
  private String dimensionName;

  /**
   * Path of the member in the levels tree, ending with the member itself.
   */
  private String[] namePath;
}
