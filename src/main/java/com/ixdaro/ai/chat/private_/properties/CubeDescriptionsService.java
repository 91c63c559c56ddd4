/*
 * Builds text descriptions of cubes, dimensions, hierarchies, levels, measures and measure
 * folders. Where the cube discovery supplies a description, it is joined with the text configured
 * in AiCubeProperties. Configured lookups start from getCubeDescription, which may return null,
 * and each helper treats null as "nothing configured". Level lookups run through hierarchy
 * lookups, which run through dimension lookups. Any miss yields an empty string or a newly created
 * empty description rather than null. The same properties also supply the prompt-loop limits and
 * the system prompt, which is either a configured override or the bundled prompt file followed by
 * extra classpath files.
 */
package com.ixdaro.ai.chat.private_.properties;

import static com.ixdaro.ai.chat.private_.service.utils.LoggerUtils.CHAT_LOGGER;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.DimensionIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.server.json.api.discovery.CubeDiscovery;
import com.ixdaro.activepivot.server.json.api.discovery.MeasureDiscovery;
import com.ixdaro.ai.chat.avinternal.components.DimensionDescription;
import com.ixdaro.ai.chat.avinternal.components.HierarchyDescription;
import com.ixdaro.ai.chat.avinternal.components.LevelDescription;
import com.ixdaro.ai.chat.avinternal.components.MeasureDescription;
import com.ixdaro.ai.chat.avinternal.components.MeasureFolder;
import com.ixdaro.ai.chat.avinternal.properties.AiCubeProperties;
import com.ixdaro.ai.chat.private_.constants.ToolConstants;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Service;
import org.springframework.util.StreamUtils;

/**
 * The service keeps no state other than the injected properties, and it reads them again on every
 * call.
 */
@Service
@RequiredArgsConstructor
public class CubeDescriptionsService {

    private final AiCubeProperties aiCubeProperties;

    /**
     * The list is matched with String.equals, so names are case-sensitive. When two configured
     * cubes share a name, the first one listed wins. The method returns null when there is no cube
     * list or no match.
     */
    public AiCubeProperties.@Nullable CubeDescription getCubeDescription(String cubeName) {
        if (aiCubeProperties.getCubes() == null) {
            return null;
        }
        return aiCubeProperties.getCubes().stream()
                .filter(cube -> cube.getName().equals(cubeName))
                .findFirst()
                .orElse(null);
    }

    /**
     * This method is static, unlike its siblings. It returns the description of the first
     * configured measure whose name equals the discovered measure's name. It returns an empty
     * string when the cube description, its measure list or a matching entry is absent.
     */
    public static String getMeasureDescription(
            AiCubeProperties.CubeDescription cubeDescription, MeasureDiscovery measure) {
        return cubeDescription == null || cubeDescription.getMeasures() == null
                ? ""
                : cubeDescription.getMeasures().stream()
                        .filter(measureDescription -> measureDescription.getName().equals(measure.getName()))
                        .map(MeasureDescription::getDescription)
                        .findFirst()
                        .orElse("");
    }

    /**
     * The result is never null. On a miss it builds a DimensionDescription that carries the
     * identifier's name, an empty description and an empty hierarchy list, so callers further down
     * the chain can keep querying it.
     */
    public DimensionDescription getDimensionDescription(
            AiCubeProperties.CubeDescription cubeDescription, DimensionIdentifier dimensionIdentifier) {
        return cubeDescription == null || cubeDescription.getDimensions() == null
                ? DimensionDescription.create(dimensionIdentifier.getName(), "", List.of())
                : cubeDescription.getDimensions().stream()
                        .filter(
                                dimensionDescription ->
                                        dimensionDescription.getName().equals(dimensionIdentifier.getName()))
                        .findFirst()
                        .orElse(DimensionDescription.create(dimensionIdentifier.getName(), "", List.of()));
    }

    /**
     * This walks from the dimension to the hierarchy to the level. It depends on
     * getHierarchyDescription returning an object even on a miss, and it falls back to a
     * LevelDescription with the level's name and an empty description.
     */
    public LevelDescription getLevelDescription(
            AiCubeProperties.CubeDescription cubeDescription, LevelIdentifier levelIdentifier) {
        HierarchyDescription hierarchyDescription =
                getHierarchyDescription(cubeDescription, levelIdentifier.getHierarchy());
        return hierarchyDescription.getLevels().stream()
                .filter(
                        levelDescription -> levelDescription.getName().equals(levelIdentifier.getLevelName()))
                .findFirst()
                .orElse(LevelDescription.create(levelIdentifier.getLevelName(), ""));
    }

    /**
     * If the dimension is not configured, the dimension fallback is searched here, and the
     * hierarchy fallback with an empty description is returned.
     */
    public HierarchyDescription getHierarchyDescription(
            AiCubeProperties.CubeDescription cubeDescription, HierarchyIdentifier hierarchyIdentifier) {
        DimensionDescription dimensionDescription =
                getDimensionDescription(cubeDescription, hierarchyIdentifier.getDimension());
        return dimensionDescription.getHierarchies().stream()
                .filter(
                        hierarchyDescription ->
                                hierarchyDescription.getName().equals(hierarchyIdentifier.getHierarchyName()))
                .findFirst()
                .orElse(HierarchyDescription.create(hierarchyIdentifier.getHierarchyName(), "", List.of()));
    }

    /**
     * This returns an empty string both when the cube is not configured and when it is configured
     * without a description.
     */
    public String getDescription(String cubeName) {
        AiCubeProperties.CubeDescription cubeDescription = getCubeDescription(cubeName);
        if (cubeDescription == null || cubeDescription.getDescription() == null) {
            return "";
        } else {
            return cubeDescription.getDescription();
        }
    }

    /**
     * This joins two texts with no separator: the discovery description, which is used only if the
     * measure is among the cube's discovered measures, and the configured one. For example, "Sum
     * of sales." and "In EUR." become "Sum of sales.In EUR.", and if both are missing the result
     * is "".
     */
    public String getDescription(CubeDiscovery cubeDiscovery, MeasureDiscovery measureDiscovery) {
        String cubeName = cubeDiscovery.getName();
        String xmlaDescription =
                cubeDiscovery.getMeasures().stream()
                        .filter(m -> m.equals(measureDiscovery))
                        .map(
                                discovery -> {
                                    String description = measureDiscovery.getDescription();
                                    return description != null ? description : "";
                                })
                        .findFirst()
                        .orElse("");

        AiCubeProperties.CubeDescription cubeDescription = getCubeDescription(cubeName);
        return xmlaDescription + getMeasureDescription(cubeDescription, measureDiscovery);
    }

    /**
     * The dimension name is filtered before the hierarchy name, so a hierarchy with the same name
     * in another dimension is not picked up. The configured part comes from the chained hierarchy
     * lookup and may be empty.
     */
    public String getDescription(
            CubeDiscovery cubeDiscovery, HierarchyIdentifier hierarchyIdentifier) {
        String cubeName = cubeDiscovery.getName();
        String dimensionName = hierarchyIdentifier.getDimensionName();
        String hierarchyName = hierarchyIdentifier.getHierarchyName();
        String xmlaDescription =
                cubeDiscovery.getDimensions().stream()
                        .filter(dimensionDiscovery -> dimensionDiscovery.getName().equals(dimensionName))
                        .flatMap(dimension -> dimension.getHierarchies().stream())
                        .filter(hierarchy -> hierarchy.getName().equals(hierarchyName))
                        .map(
                                hierarchyDiscovery -> {
                                    String description = hierarchyDiscovery.getDescription();
                                    return description != null ? description : "";
                                })
                        .findFirst()
                        .orElse("");
        AiCubeProperties.CubeDescription cubeDescription = getCubeDescription(cubeName);
        return xmlaDescription
                + getHierarchyDescription(cubeDescription, hierarchyIdentifier).getDescription();
    }

    /**
     * A discovered dimension without a description adds "". If the dimension has no configured
     * entry, the fallback object adds an empty configured part.
     */
    public String getDescription(
            CubeDiscovery cubeDiscovery, DimensionIdentifier dimensionIdentifier) {
        String cubeName = cubeDiscovery.getName();
        String xmlaDescription =
                cubeDiscovery.getDimensions().stream()
                        .filter(
                                dimensionDiscovery -> dimensionDiscovery.getName().equals(dimensionIdentifier.getName()))
                        .map(
                                dimensionDiscovery -> {
                                    String description = dimensionDiscovery.getDescription();
                                    return description != null ? description : "";
                                })
                        .findFirst()
                        .orElse("");

        AiCubeProperties.CubeDescription cubeDescription = getCubeDescription(cubeName);
        return xmlaDescription
                + getDimensionDescription(cubeDescription, dimensionIdentifier).getDescription();
    }

    /**
     * This follows the identifier's dimension, hierarchy and level names through the discovery
     * tree and takes the first level that matches. It then appends the configured level text found
     * through the same three-step chain.
     */
    public String getDescription(CubeDiscovery cubeDiscovery, LevelIdentifier levelIdentifier) {
        String cubeName = cubeDiscovery.getName();
        String xmlaDescription =
                cubeDiscovery.getDimensions().stream()
                        .filter(
                                dimensionDiscovery ->
                                        dimensionDiscovery.getName().equals(levelIdentifier.getDimensionName()))
                        .flatMap(dimension -> dimension.getHierarchies().stream())
                        .filter(
                                hierarchy -> hierarchy.getName().equals(levelIdentifier.getHierarchyName()))
                        .flatMap(hierarchyDiscovery -> hierarchyDiscovery.getLevels().stream())
                        .filter(level -> level.getName().equals(levelIdentifier.getLevelName()))
                        .map(
                                levelDiscovery -> {
                                    String description = levelDiscovery.getDescription();
                                    return description != null ? description : "";
                                })
                        .findFirst()
                        .orElse("");
        AiCubeProperties.CubeDescription cubeDescription = getCubeDescription(cubeName);
        return xmlaDescription + getLevelDescription(cubeDescription, levelIdentifier).getDescription();
    }

    /**
     * Measure folder descriptions come only from configuration and have no discovery part. An
     * unconfigured cube, a missing folder list or an unknown folder name gives "".
     */
    public String getDescription(String cubeName, String measureFolderName) {
        AiCubeProperties.CubeDescription cubeDescription = getCubeDescription(cubeName);
        return cubeDescription == null || cubeDescription.getMeasureFolders() == null
                ? ""
                : cubeDescription.getMeasureFolders().stream()
                        .filter(folder -> folder.getName().equals(measureFolderName))
                        .map(MeasureFolder::getDescription)
                        .findFirst()
                        .orElse("");
    }

    /**
     * These getters pass values through unchanged. Any defaults or range checks belong to
     * AiCubeProperties or to the caller.
     */
    public int getMaxRetryAttempts() {
        return aiCubeProperties.getMaxRetryAttempts();
    }

    public boolean isBatchFrontendToolCalls() {
        return aiCubeProperties.isBatchFrontendToolCalls();
    }

    /**
     * This may be null, and the service does not replace a null with a fallback duration.
     */
    public @Nullable Duration getPromptTimeout() {
        return aiCubeProperties.getPromptTimeout();
    }

    public int getMaxConsecutiveIdenticalToolCalls() {
        return aiCubeProperties.getMaxConsecutiveIdenticalToolCalls();
    }

    public int getMaxToolErrors() {
        return aiCubeProperties.getMaxToolErrors();
    }

    public int getMaxConsecutiveRefusedRounds() {
        return aiCubeProperties.getMaxConsecutiveRefusedRounds();
    }

    /**
     * A configured override replaces the whole default, including the bundled prompt file and any
     * extra prompt paths.
     */
    public String getSystemPrompt() {
        String override = aiCubeProperties.getSystemPrompt();
        return override != null ? override : getDefaultSystemPrompt();
    }

    /**
     * The bundled file comes first, then each extra path in list order, each preceded by a
     * newline. A missing file still adds its newline: base "A" with paths [missing, "B"] gives
     * "A\n\nB". The files are read again on every call.
     */
    public String getDefaultSystemPrompt() {
        StringBuilder stringBuilder =
                new StringBuilder(loadSystemPromptContent(ToolConstants.PROMPT_PATH));
        List<String> systemPromptPaths = aiCubeProperties.getSystemPromptPaths();
        if (systemPromptPaths != null) {
            systemPromptPaths.forEach(
                    systemPromptPath ->
                            stringBuilder
                                    .append("\n")
                                    .append(loadSystemPromptContent(systemPromptPath)));
        }
        return stringBuilder.toString();
    }

    /**
     * A missing or unreadable resource logs a warning and contributes an empty string, so a bad
     * path never stops the prompt from being assembled. The message supplier is built only if warn
     * logging is enabled.
     */
    private static String loadSystemPromptContent(String promptPath) {
        ClassPathResource resource = new ClassPathResource(promptPath);
        if (!resource.exists()) {
            CHAT_LOGGER
                    .atWarn()
                    .log(() -> "System prompt file " + promptPath + " not found.");
            return "";
        }
        // Try-with-resources closes the stream even when the copy throws. The content is decoded
        // as UTF-8 regardless of the platform charset.
        try (InputStream inputStream = resource.getInputStream()) {
            return StreamUtils.copyToString(inputStream, StandardCharsets.UTF_8);
        } catch (IOException e) {
            CHAT_LOGGER
                    .atWarn()
                    .setCause(e)
                    .log(() -> "Failed to load system prompt " + promptPath);
            return "";
        }
    }
}
