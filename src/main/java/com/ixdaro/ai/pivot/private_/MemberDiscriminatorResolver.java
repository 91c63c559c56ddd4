package com.ixdaro.ai.pivot.private_;

import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import lombok.experimental.UtilityClass;

/** Resolves the member names used by the tool layer into the discriminators the cube works with. */
@UtilityClass
public class MemberDiscriminatorResolver {

  /**
   * Resolves a single member name stored on {@code levelInfo}.
   *
   * <p>Levels with a name to discriminator converter are resolved with it without touching the
   * cube data: the level members are never iterated. The other levels fall back on a single
   * members lookup.
   *
   * @param pivot The cube.
   * @param levelInfo The level the member belongs to.
   * @param memberName The member name.
   * @return The member discriminator.
   * @throws IllegalArgumentException if no member is known with this name on the level.
   */
  public static Object resolve(
      IActivePivot pivot, ILevelInfo levelInfo, String memberName) {
    // Without a converter, look up a path that sets only this level. For example, ordinal 2 gives
    // {null, null, memberName}, with the upper levels left unset.
    Function<String, Object> converter = levelInfo.getNameToDiscriminatorConverter();
    if (converter == null) {
      String[] path = new String[levelInfo.getOrdinal() + 1];
      path[levelInfo.getOrdinal()] = memberName;
      IHierarchy hierarchy = HierarchiesUtil.getHierarchy(pivot, levelInfo.getHierarchyInfo());
      // resolvePath throws when no member matches, so this slot is always filled here.
      return resolvePath(hierarchy, path)[levelInfo.getOrdinal()];
    }
    return convert(levelInfo, converter, memberName);
  }

  /**
   * Resolves the names of a coordinate path on the given hierarchy, from highest level to lowest
   * level as locations do.
   *
   * <p>The name of every level with a name to discriminator converter is resolved without touching
   * the cube data. The names of the other levels are read from a single member looked up over the
   * path and from its parent chain.
   *
   * @param hierarchy The hierarchy to resolve the names on.
   * @param memberNamePerLevelOrdinal The member name for every level ordinal, null when the level
   *     is not set.
   * @return The member discriminator for every level ordinal, null when the level is not set.
   * @throws IllegalArgumentException if no member is known with one of the names on its level.
   */
  public static Object[] resolvePath(
      IHierarchy hierarchy, String[] memberNamePerLevelOrdinal) {
    // Names are indexed by level ordinal, so the array must not be longer than the hierarchy's
    // level list.
    List<ILevelInfo> levelInfos = hierarchy.getLevels();
    Object[] discriminatorPerLevelOrdinal = new Object[memberNamePerLevelOrdinal.length];
    // Deepest level whose name had to be resolved by looking up the members: everything above it
    // can be resolved from the parent chain of that single iterated member.
    int deepestLevelOrdinalWithoutParser = -1;
    // The first pass resolves converter levels at once; for the others it only records the deepest
    // one, for a single lookup afterwards.
    for (int levelOrdinal = 0; levelOrdinal < memberNamePerLevelOrdinal.length; levelOrdinal++) {
      String memberName = memberNamePerLevelOrdinal[levelOrdinal];
      if (memberName == null) {
        continue;
      }
      Function<String, Object> converter =
          levelInfos.get(levelOrdinal).getNameToDiscriminatorConverter();
      if (converter == null) {
        deepestLevelOrdinalWithoutParser = levelOrdinal;
      } else {
        discriminatorPerLevelOrdinal[levelOrdinal] =
            convert(levelInfos.get(levelOrdinal), converter, memberName);
      }
    }
    // Skipped when every set level has a converter, so the members are never iterated. Example:
    // names {A, B, C} with a converter on level 1 only. Level 1 is converted, and one lookup over
    // {A, B, C} fills levels 2 and 0.
    if (deepestLevelOrdinalWithoutParser >= 0) {
      readDiscriminatorsFromMembers(
          hierarchy,
          memberNamePerLevelOrdinal,
          discriminatorPerLevelOrdinal,
          deepestLevelOrdinalWithoutParser);
    }
    return discriminatorPerLevelOrdinal;
  }

  /**
   * Resolves a set of children names under an already-resolved parent path.
   *
   * <p>The children are resolved one by one thanks to the name to discriminator converter when the
   * level has one. The other levels iterate the members once under the parent path and find all
   * the children names at once.
   *
   * @param hierarchy The hierarchy to resolve the names on.
   * @param level The level of the children.
   * @param parentMemberDiscriminatorPerLevelOrdinal The already-resolved coordinate path of the
   *     parent.
   * @param memberNames The children names.
   * @return The member discriminator for every children name, in the same order.
   * @throws IllegalArgumentException if no member is known with one of the names under the parent.
   */
  public static List<Object> resolveUnder(
      IHierarchy hierarchy,
      ILevelInfo level,
      Object[] parentMemberDiscriminatorPerLevelOrdinal,
      List<String> memberNames) {
    Function<String, Object> converter = level.getNameToDiscriminatorConverter();
    if (converter == null) {
      return readDiscriminatorsUnder(
          hierarchy, level, parentMemberDiscriminatorPerLevelOrdinal, memberNames);
    }
    return memberNames.stream().map(name -> convert(level, converter, name)).toList();
  }

  /**
   * Resolves a coordinate value read from the cube.
   *
   * @param pivot The cube.
   * @param level The level the coordinate lives on.
   * @param coordinate The value read from the cube.
   * @return The member discriminator when the coordinate is a member name, the value itself
   *     otherwise.
   */
  public static Object resolveCoordinate(
      IActivePivot pivot, ILevelInfo level, Object coordinate) {
    // Non-string coordinates are returned unchanged; only strings are treated as member names.
    return coordinate instanceof String memberName ? resolve(pivot, level, memberName) : coordinate;
  }

  /** Resolves the levels without a name to discriminator converter with a single members lookup. */
  private static void readDiscriminatorsFromMembers(
      IHierarchy hierarchy,
      String[] memberNamePerLevelOrdinal,
      Object[] discriminatorPerLevelOrdinal,
      int deepestLevelOrdinalWithoutParser) {
    ILevelInfo deepestLevelWithoutParser =
        hierarchy.getLevels().get(deepestLevelOrdinalWithoutParser);
    // Deeper names were already converted and are left out of the lookup; set names above it still
    // narrow the match.
    String[] lookupPath =
        Arrays.copyOf(memberNamePerLevelOrdinal, deepestLevelOrdinalWithoutParser + 1);
    Iterator<? extends IMember> members = hierarchy.membersIterator(lookupPath);
    // An empty lookup is reported against the deepest unconverted level, even when the mismatching
    // name sits higher.
    if (!members.hasNext()) {
      throw noMemberInPath(
          deepestLevelWithoutParser,
          memberNamePerLevelOrdinal[deepestLevelOrdinalWithoutParser],
          lookupPath);
    }
    // Every match carries the same names on the set levels, so the first match is enough.
    IAxisMember member = (IAxisMember) members.next();
    // Walk up one level per step along the parent chain, stopping at ordinal 0 or a null parent.
    // Converted and unset slots are left as they are.
    for (int levelOrdinal = deepestLevelOrdinalWithoutParser;
        levelOrdinal >= 0 && member != null;
        levelOrdinal--, member = member.getParent()) {
      if (memberNamePerLevelOrdinal[levelOrdinal] != null
          && discriminatorPerLevelOrdinal[levelOrdinal] == null) {
        discriminatorPerLevelOrdinal[levelOrdinal] = member.getDiscriminator();
      }
    }
  }

  /** Resolves the children of a parent path, all found with a single members iteration. */
  private static List<Object> readDiscriminatorsUnder(
      IHierarchy hierarchy,
      ILevelInfo level,
      Object[] parentMemberDiscriminatorPerLevelOrdinal,
      List<String> memberNames) {
    // copyOf drops deeper coordinates and pads the children slot with null. For example, children
    // at ordinal 2 under {a, b} look up {a, b, null}.
    Object[] lookupPath =
        Arrays.copyOf(parentMemberDiscriminatorPerLevelOrdinal, level.getOrdinal() + 1);
    // Duplicate names collapse here, so iteration stops once every distinct name is found. An
    // empty list never iterates.
    Set<String> needed = new HashSet<>(memberNames);
    Map<String, Object> found = new HashMap<>();
    Iterator<? extends IMember> members = hierarchy.membersIterator(lookupPath);
    while (members.hasNext() && found.size() < needed.size()) {
      IMember member = members.next();
      if (needed.contains(member.getName())) {
        // Several members may share a name under the parent; the first one met wins.
        found.putIfAbsent(member.getName(), ((IAxisMember) member).getDiscriminator());
      }
    }
    // Output keeps input order and duplicates; the first missing name throws.
    return memberNames.stream()
        .map(
            name -> {
              Object discriminator = found.get(name);
              if (discriminator == null) {
                throw noMemberInPath(level, name, lookupPath);
              }
              return discriminator;
            })
        .toList();
  }

  private static Object convert(
      ILevelInfo levelInfo, Function<String, Object> converter, String memberName) {
    Object discriminator;
    try {
      // A converter failure and a null result are both reported as an invalid name, with the
      // failure kept as cause.
      discriminator = converter.apply(memberName);
    } catch (RuntimeException exception) {
      throw invalidMemberName(levelInfo, memberName, exception);
    }
    if (discriminator == null) {
      throw invalidMemberName(levelInfo, memberName, null);
    }
    return discriminator;
  }

  private static IllegalArgumentException noMemberInPath(
      ILevelInfo levelInfo, String memberName, Object[] lookupPath) {
    // Ancestors exclude the level's own slot and unset levels; when none are left, the shorter
    // message is used.
    List<Object> ancestors =
        Arrays.stream(lookupPath, 0, levelInfo.getOrdinal()).filter(Objects::nonNull).toList();
    return new IllegalArgumentException(
        ancestors.isEmpty()
            ? "No member named '%s' exists at the level %s.".formatted(memberName, levelInfo.getDetails())
            : "No member named '%s' exists at the level %s below the member(s) %s."
                .formatted(memberName, levelInfo.getDetails(), ancestors));
  }

  private static IllegalArgumentException invalidMemberName(
      ILevelInfo levelInfo, String memberName, Throwable cause) {
    return new IllegalArgumentException(
        "'%s' is not a valid member name for the level %s, whose members are of type %s."
            .formatted(
                memberName,
                levelInfo.getDetails(),
                levelInfo.getDataType().getDataClass().getSimpleName()),
        cause);
  }
}
