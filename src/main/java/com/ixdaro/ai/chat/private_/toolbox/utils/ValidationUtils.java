package com.ixdaro.ai.chat.private_.toolbox.utils;

import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.server.json.api.discovery.CubeDiscovery;
import com.ixdaro.ai.chat.private_.components.Dimension;
import com.ixdaro.ai.chat.private_.components.Hierarchy;
import com.ixdaro.ai.chat.private_.components.Level;
import com.ixdaro.ai.chat.private_.components.Measure;
import com.ixdaro.ai.chat.private_.components.Member;

import java.util.Arrays;
import java.util.List;

import lombok.experimental.UtilityClass;

/**
 * Utility class for validating various cube components.
 *
 * <p>Provides validation methods for measures, dimensions, hierarchies, levels, and members
 * to ensure they exist in the specified cube before performing operations on them.
 */
@UtilityClass
public class ValidationUtils {


	/**
	 * Checks if a given cube exists among the cubes the current user is granted access to.
	 *
	 * @param activePivotManager the current active pivot manager
	 * @param cubeName the name of the cube to validate
	 * @return {@code true} if a granted cube has the name {@code cubeName},
	 *         {@code false} otherwise
	 */
	public static boolean checkExistingCube(final IActivePivotManager activePivotManager, final String cubeName) {
		// The name must match a cube id exactly. A cube the user cannot access reports false, the
		// same as an absent cube.
		return ToolsUtils
			.getStreamOfGrantedCubes(activePivotManager)
			.map(IMultiVersionActivePivot::getId)
			.anyMatch(cubeName::equals);
	}

	/**
	 * Checks if a given measure exists within the specified cube.
	 *
	 * <p>This method iterates through all measures of the cube and compares
	 * the provided measure name with each measure in the cube.
	 *
	 * @param cubeName the name of the cube to validate
	 * @param measureToCheck the measure object containing the name to check
	 * @return {@code true} if the measure exists in the cube, {@code false} otherwise
	 */
	public static boolean checkExistingMeasure(
		final IActivePivotManager activePivotManager,
		final String cubeName,
		final Measure measureToCheck) {
		// All measures count, hidden ones included, unlike getMeasureList, which only lists
		// visible measures.
		final CubeDiscovery cubeDiscovery = ToolsUtils.getCubeDiscovery(activePivotManager, cubeName);
		return cubeDiscovery.getMeasures()
			.stream()
			.anyMatch(measure -> measure.getName().equals(measureToCheck.getName()));
	}

	/**
	 * Checks if a given level exists in the specified cube.
	 * A level is considered to exist if it matches the dimension name, hierarchy name, and level name
	 * of the provided Level object.
	 *
	 * @param cubeName the name of the cube to check within
	 * @param level the Level object to validate
	 * @return true if the level exists, false otherwise
	 */
	public static boolean checkExistingLevel(
		final IActivePivotManager activePivotManager,
		final String cubeName,
		final Level level) {
		final CubeDiscovery cubeDiscovery = ToolsUtils.getCubeDiscovery(activePivotManager, cubeName);

		// Visibility is not checked, so levels of hidden dimensions or hierarchies count as
		// existing.
		return cubeDiscovery.getDimensions().stream()
			.filter(dimension -> dimension.getName().equals(level.getDimensionName()))
			.flatMap(dimension -> dimension.getHierarchies().stream())
			.filter(hierarchy -> hierarchy.getName().equals(level.getHierarchyName()))
			.flatMap(hierarchy -> hierarchy.getLevels().stream())
			.anyMatch(levelDiscovery -> levelDiscovery.getName().equals(level.getLevelName()));
	}

	/**
	 * Checks if a given hierarchy exists within the specified cube.
	 * This method retrieves the cube discovery for the given cube name and checks
	 * if there is a dimension that contains a hierarchy matching the provided
	 * hierarchy name.
	 *
	 * @param cubeName the name of the cube to check within
	 * @param hierarchyToCheck the hierarchy object containing the name and dimension to validate
	 * @return true if the hierarchy exists in the specified cube, false otherwise
	 */
	public static boolean checkExistingHierarchy(
		final IActivePivotManager activePivotManager,
		final String cubeName,
		final Hierarchy hierarchyToCheck) {
		final CubeDiscovery cubeDiscovery = ToolsUtils.getCubeDiscovery(activePivotManager, cubeName);

		// Hidden dimensions and hierarchies count as existing.
		return cubeDiscovery.getDimensions().stream()
			.filter(dimension -> dimension.getName().equals(hierarchyToCheck.getDimensionName()))
			.flatMap(dimension -> dimension.getHierarchies().stream())
			.anyMatch(hierarchy -> hierarchy.getName().equals(hierarchyToCheck.getHierarchyName()));
	}

	/**
	 * Checks if a given dimension exists within the specified cube.
	 * This method retrieves the cube discovery for the given cube name and checks if there is a dimension
	 * that matches the provided dimension name.
	 *
	 * @param cubeName the name of the cube to check within
	 * @param dimensionToCheck the dimension object containing the name and other attributes to validate
	 * @return true if the dimension exists in the specified cube, false otherwise
	 */
	public static boolean checkExistingDimension(
		final IActivePivotManager activePivotManager,
		final String cubeName,
		final Dimension dimensionToCheck) {
		final CubeDiscovery cubeDiscovery = ToolsUtils.getCubeDiscovery(activePivotManager, cubeName);

		// Hidden dimensions count as existing.
		return cubeDiscovery.getDimensions().stream()
			.anyMatch(dimension -> dimension.getName().equals(dimensionToCheck.getName()));
	}

	/**
	 * Checks whether the given member exists in the specified cube, at the given level.
	 *
	 * @param activePivotManager the ActivePivot manager
	 * @param cubeName the name of the cube
	 * @param memberToCheck the member to check
	 * @return {@code true} if the member exists in the specified cube, {@code false} otherwise
	 */
	public static boolean checkExistingMember(
		final IActivePivotManager activePivotManager,
		final String cubeName,
		final Member memberToCheck) {
		// Resolved first, so an unknown or non-granted cube throws instead of returning false.
		final IActivePivotVersion pivot = DiscoveryUtils.getCube(activePivotManager, cubeName);
		final Level level = memberToCheck.getLevel();

		// Checks that the level exists in the cube
		final boolean existingLevel = ValidationUtils.checkExistingLevel(activePivotManager, cubeName, level);
		// An unknown level gives false rather than an exception, and the name path depth is not
		// checked against it.
		if (!existingLevel) {
			return false;
		}

		final LevelIdentifier levelIdentifier = level.toLevelIdentifier();

		// Fails fast when the name path does not match its level, so that a wrong path is reported
		// instead of reading as the member not existing.
		checkMemberNamePathDepth(pivot, levelIdentifier, memberToCheck.getNamePath());

		final HierarchyIdentifier hierarchyIdentifier = levelIdentifier.getHierarchy();
		final IHierarchy hierarchy = HierarchiesUtil.getHierarchy(pivot, hierarchyIdentifier);

		// Checks that the member exists in the level
		// FIXME one needs to check the returned names not just the emptiness of the result
		final List<? extends IMember> levelMembers = hierarchy.retrieveMembers(memberToCheck.getNamePath());
		// Any retrieved member counts as a match.
		return !levelMembers.isEmpty();
	}

	/**
	 * Checks that a name path has one element per level from the top of its hierarchy down to the given level.
	 *
	 * <p>The error message explains how to obtain a valid name path instead of building one.
	 *
	 * @throws IllegalArgumentException if the name path does not hold one element per level
	 */
	public static void checkMemberNamePathDepth(
		final IActivePivot pivot,
		final LevelIdentifier levelIdentifier,
		final String[] namePath) {
		// The level ordinal counts from the top of the hierarchy, so a level of ordinal 2 expects
		// a name path of 3 elements.
		final int expectedDepth = HierarchiesUtil.getLevel(pivot, levelIdentifier).getOrdinal() + 1;
		// A null path is rejected like a wrong length and is reported with length 0.
		if (namePath == null || namePath.length != expectedDepth) {
			// This message is read by the tool caller and names the tools to call instead. It must
			// follow any renaming of getMemberFromName or getAvailableMembersFromLevelIdentifier.
			throw new IllegalArgumentException(
				"The name path "
					+ Arrays.toString(namePath)
					+ " of the member of level "
					+ levelIdentifier.toDescription()
					+ " must name one member per level from the top of its hierarchy down to that level,"
					+ " that is "
					+ expectedDepth
					+ " members, not "
					+ (namePath == null ? 0 : namePath.length)
					+ ". Do not build the name path yourself: call getMemberFromName to resolve a member"
					+ " name into a member, or getAvailableMembersFromLevelIdentifier to list the members"
					+ " of the level, and pass back the name path it returned unchanged.");
		}
	}

}
