package com.ixdaro.ai.chat.private_.toolbox;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.ai.chat.private_.components.Dimension;
import com.ixdaro.ai.chat.private_.components.Hierarchy;
import com.ixdaro.ai.chat.private_.components.Level;
import com.ixdaro.ai.chat.private_.components.Measure;
import com.ixdaro.ai.chat.private_.components.Member;
import com.ixdaro.ai.chat.private_.service.toolcallback.ToolCapability;
import com.ixdaro.ai.chat.private_.toolbox.utils.ValidationUtils;

import lombok.RequiredArgsConstructor;

import org.springframework.ai.tool.annotation.Tool;
import org.springframework.ai.tool.annotation.ToolParam;
import org.springframework.stereotype.Service;

/**
 * Tools for validating elements of the cube.
 * The LLM can use these tools to check the existence of components in a cube before running queries on them.
 */
@Service
@RequiredArgsConstructor
public class ValidationTools {
    private final IActivePivotManager activePivotManager;

    /**
     * Validates if a measure exists in the specified cube.
     * @param cubeName the name of the cube to check.
     * @param measureToCheck the measure to validate.
     * @return {@code true} if the measure exists, {@code false} otherwise.
     */
    @ToolCapability("read")
    @Tool(
            name = "checkExistingMeasure",
            description = "Check if a measure exists in the cube"
    )
    public boolean validateExistingMeasure(
            @ToolParam(description = "Name of the cube") String cubeName,
            @ToolParam(description = "Measure to validate") Measure measureToCheck
    ) {
        return ValidationUtils.checkExistingMeasure(activePivotManager, cubeName, measureToCheck);
    }

    /**
     * Validates if a level exists in the specified cube.
     * @param cubeName the name of the cube to check.
     * @param level    the level identifier to validate.
     * @return {@code true} if the level exists, {@code false} otherwise.
     */
    @ToolCapability("read")
    @Tool(
            name = "checkExistingLevel",
            description = "Check if a level exists in the cube"
    )
    public boolean validateExistingLevelFromIdentifier(
            @ToolParam(description = "Name of the cube") String cubeName,
            @ToolParam(description = "Level to validate") Level level
    ) {
        return ValidationUtils.checkExistingLevel(activePivotManager, cubeName, level);
    }

    /**
     * Validates if a hierarchy exists in the specified cube.
     * @param cubeName          the name of the cube to check.
     * @param hierarchyToCheck  the hierarchy to validate.
     * @return {@code true} if the hierarchy exists, {@code false} otherwise.
     */
    @ToolCapability("read")
    @Tool(
            name = "checkExistingHierarchy",
            description = "Check if a hierarchy exists in the cube"
    )
    public boolean validateExistingHierarchy(
            @ToolParam(description = "Name of the cube") String cubeName,
            @ToolParam(description = "Hierarchy to validate") Hierarchy hierarchyToCheck
    ) {
        return ValidationUtils.checkExistingHierarchy(activePivotManager, cubeName, hierarchyToCheck);
    }

    /**
     * Validates if a dimension exists in the specified cube.
     * @param cubeName 		  the name of the cube to check.
     * @param dimensionToCheck the dimension to validate.
     * @return {@code true} if the dimension exists, {@code false} otherwise.
     */
    @ToolCapability("read")
    @Tool(
            name = "checkExistingDimension",
            description = "Check if a dimension exists in the cube"
    )
    public boolean validateExistingDimension(
            @ToolParam(description = "Name of the cube") String cubeName,
            @ToolParam(description = "Dimension to validate") Dimension dimensionToCheck
    ) {
        return ValidationUtils.checkExistingDimension(activePivotManager, cubeName, dimensionToCheck);
    }

    /**
     * Validates if a member exists in the specified level in the cube.
     * @param cubeName the name of the cube to check.
     * @param member   the member whether belonging or not to leaf level.
     * @return {@code true} if the member exists, {@code false} otherwise.
     */
    @ToolCapability("read")
    @Tool(
        name = "checkExistingMemberInLevel",
        description = "Check if a member exists in a level. The member's name path must name one member per level, "
            + "from the top of its hierarchy down to that level, so it is longer than the member name alone. Never "
            + "build it from the member name: get the member from getMemberFromName, or its name path from "
            + "getAvailableMembersFromLevelIdentifier, and pass it back unchanged. A name path of the wrong length is "
            + "rejected with an error rather than answered."
    )
    public boolean validateExistingMemberInLevelFromIdentifier(
            @ToolParam(description = "Name of the cube") String cubeName,
        @ToolParam(
            description = "Member to test, as returned by getMemberFromName or getAvailableMembersFromLevelIdentifier, "
                + "with its full name path"
        ) Member member
    ) {
        return ValidationUtils.checkExistingMember(activePivotManager, cubeName, member);
    }

    /**
     * Validates if the given cube exists.
     * @param cubeName the name of the cube to check.
     * @return true if it exists.
     */
    @ToolCapability("read")
    @Tool(
        name = "checkExistingCube",
        description = "Check if a cube with the specific cubeName exists "
    )
    public boolean validateExistingCube(
        @ToolParam(description = "Name of the cube") String cubeName
    ) {
        return ValidationUtils.checkExistingCube(activePivotManager, cubeName);
    }
}
