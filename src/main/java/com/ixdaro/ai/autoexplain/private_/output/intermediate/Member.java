package com.ixdaro.ai.autoexplain.private_.output.intermediate;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Defines a member of a tuple represented as a linked hashmap whose keys are {@link
 * com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier LevelIdentifiers} and
 * whose values are the member locations in the corresponding levels.
 *
 */
public record Member(LinkedHashMap<LevelIdentifier, Object> value) {

  /**
   * Builds an initially empty member.
   */
  public Member() {
    this(new LinkedHashMap<>());
  }

  /**
   * Builds a member from the given key-value pairs.
   *
   * <p>The number of key-value pairs must be even, and the keys must be {@link LevelIdentifier}s.
   *
   * @param keyValuePairs key-value pairs
   * @throws IllegalArgumentException if the number of key-value pairs is not even or if a key is
   *                                  not a {@link LevelIdentifier}
   */
  public Member(final Object... keyValuePairs) {
    this(buildMapFromVarArgs(keyValuePairs));
  }

  /**
   * Builds a member from a LevelIdentifier and a location.
   */
  public Member(final LevelIdentifier levelIdentifier, final Object location) {
    // Map.of rejects a null level or location. The entry is copied into a LinkedHashMap so that
    // later addLocation, replace and remove calls can change it.
    this(new LinkedHashMap<>(Map.of(levelIdentifier, location)));
  }

  private static LinkedHashMap<LevelIdentifier, Object> buildMapFromVarArgs(
      final Object... keyValuePairs) {
    // An odd count leaves a key without a value. For example, three arguments fail here before any
    // key is checked.
    if (keyValuePairs.length % 2 != 0) {
      throw new IllegalArgumentException("Even number of arguments required (key, value, ...)");
    }
    final LinkedHashMap<LevelIdentifier, Object> map = new LinkedHashMap<>();
    for (int i = 0; i < keyValuePairs.length; i += 2) {
      if (!(keyValuePairs[i] instanceof LevelIdentifier)) {
        throw new IllegalArgumentException("Key at index " + i + " is not a LevelIdentifier");
      }
      // Key order follows argument order. A repeated level keeps its first position but takes the
      // last value.
      map.put((LevelIdentifier) keyValuePairs[i], keyValuePairs[i + 1]);
    }
    return map;
  }

  /**
   * Copies the member.
   *
   * @return a copy of the member
   */
  public Member copy() {
    // Shallow copy: levels and locations are shared, but adding or removing levels on the copy
    // leaves this member unchanged.
    return new Member(new LinkedHashMap<>(value));
  }

  public void replace(final LevelIdentifier levelIdentifier, final Object location) {
    // Only updates a level already present. An absent level stays absent, unlike addLocation.
    value.replace(levelIdentifier, location);
  }

  /**
   * Gets the number of different level references defining the member.
   */
  public int size() {
    return value().size();
  }

  /**
   * Gets the level identifiers defining the member.
   */
  public Set<LevelIdentifier> levels() {
    // Live view of the map: removing from this set removes the level from the member.
    return value().keySet();
  }

  /**
   * Gets the coordinates defining the member.
   */
  public Set<Map.Entry<LevelIdentifier, Object>> coordinates() {
    return value().entrySet();
  }

  public void remove(final LevelIdentifier levelIdentifier) {
    value().remove(levelIdentifier);
  }

  public boolean isEmpty() {
    return value().isEmpty();
  }

  public boolean hasExpressedLevel(final LevelIdentifier levelIdentifier) {
    return value().containsKey(levelIdentifier);
  }

  /**
   * Returns a parent member to the present one
   */
  public Member retrieveParentLocation() {
    // The parent drops the most recently inserted level, so insertion order defines depth. On an
    // empty member the index is -1 and this throws ArrayIndexOutOfBoundsException.
    final Object lastKey = value().keySet().toArray()[size() - 1];
    if (lastKey instanceof LevelIdentifier levelLastKey) {
      // Works on a copy, so this member is not changed.
      final LinkedHashMap<LevelIdentifier, Object> parentValue = new LinkedHashMap<>(value());
      parentValue.remove(levelLastKey);
      return new Member(parentValue);
    } else {
      throw new IxdaRoRuntimeException("Wrong type");
    }
  }

  public void addLocation(final LevelIdentifier levelIdentifier, final Object location) {
    // A new level goes last. An existing level is overwritten but keeps its original position.
    value.put(levelIdentifier, location);

  }

  public Object get(final LevelIdentifier levelIdentifier) {
    return value.get(levelIdentifier);
  }

  /**
   * Gets the level identifiers belonging to the given hierarchy.
   *
   * @param hierarchyIdentifier the hierarchy identifier
   *
   * @return the level identifiers belonging to the given hierarchy
   */
  public List<LevelIdentifier> getLevelIdentifiersFromHierarchy(
      final HierarchyIdentifier hierarchyIdentifier) {
    return value.keySet().stream()
        .filter(levelIdentifier -> levelIdentifier.getHierarchy().equals(hierarchyIdentifier))
        .toList();
  }

  /**
   * Checks if the member contains a level identifier belonging to the given hierarchy.
   *
   * @param hierarchyIdentifier the hierarchy identifier
   *
   * @return {@code true} if the member contains a level identifier belonging to the given hierarchy
   * and, {@code false} otherwise
   */
  public boolean containsHierarchy(final HierarchyIdentifier hierarchyIdentifier) {
    return value().keySet().stream()
        .anyMatch(levelId -> levelId.getHierarchy().equals(hierarchyIdentifier));
  }
}
