package com.ixdaro.ai.chat.private_.components;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.server.json.api.discovery.CubeDiscovery;
import com.ixdaro.ai.chat.private_.properties.CubeDescriptionsService;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;

/**
 * Used to transmit level information to users.
 */
@Data
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@SuppressWarnings("NullAway")
public class Level {

  /**
   * Public no-arg constructor for JSON deserialization. The full constructor is private, so code
   * builds instances through create.
   */
  public Level() {}

  /**
   * @param levelName Name of the level.
   * @param hierarchyName Name of the hierarchy containing the level.
   * @param dimensionName Name of the dimension containing the hierarchy.
   * @param description Description of the level.
   */
  private Level(
      final String levelName,
      final String hierarchyName,
      final String dimensionName,
      final String description
  ) {
    this.levelName = levelName;
    this.hierarchyName = hierarchyName;
    this.dimensionName = dimensionName;
    this.description = description;
  }

  /**
   * Creates a {@link Level} instance from level identifier and description.
   *
   * @param levelIdentifier identifier with level name, hierarchy name, and dimension name
   * @param description description of a level
   * @return level instance
   */
  public static Level create(final LevelIdentifier levelIdentifier, final String description) {
    // The description is stored as given. An empty or null one is dropped from JSON by NON_EMPTY.
    return new Level(
        levelIdentifier.getLevelName(),
        levelIdentifier.getHierarchyName(),
        levelIdentifier.getDimensionName(),
        description);
  }

  /**
   * Returns the hierarchy containing this level.
   *
   * @return hierarchy
   */
  public Hierarchy getHierarchy(
      final CubeDiscovery cubeDiscovery,
      final CubeDescriptionsService cubeDescriptionsService
  ) {
    // Rebuilt from this level's dimension and hierarchy names, dropping the level name. The
    // hierarchy description is looked up from the service each call; it is not taken from this
    // level.
    final HierarchyIdentifier hierarchyIdentifier =
        new HierarchyIdentifier(this.dimensionName, this.hierarchyName);
    return Hierarchy.create(hierarchyIdentifier,
        cubeDescriptionsService.getDescription(cubeDiscovery, hierarchyIdentifier));
  }

  /**
   * Creates a {@link LevelIdentifier} instance from level name, hierarchy name, and dimension name.
   *
   * @return level identifier
   */
  public LevelIdentifier toLevelIdentifier() {
    // Arguments run dimension, hierarchy, level, the reverse of the private constructor's order.
    return new LevelIdentifier(dimensionName, hierarchyName, levelName);
  }

  /**
   * Name of the level.
   */
  private String levelName;

  /**
   * Name of the hierarchy containing the level.
   */
  private String hierarchyName;

  /**
   * Name of the dimension containing the hierarchy containing the level.
   */
  private String dimensionName;

  /**
   * Description of the level.
   */
  private String description;
}
