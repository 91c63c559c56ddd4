package com.ixdaro.ai.chat.private_.toolbox;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.server.intf.api.webservices.IConfigurationService;
import com.ixdaro.activepivot.server.json.api.discovery.CubeDiscovery;
import com.ixdaro.ai.chat.avinternal.components.MeasureFolder;
import com.ixdaro.ai.chat.private_.components.ContextValue;
import com.ixdaro.ai.chat.private_.components.Dimension;
import com.ixdaro.ai.chat.private_.components.Hierarchy;
import com.ixdaro.ai.chat.private_.components.Level;
import com.ixdaro.ai.chat.private_.components.Measure;
import com.ixdaro.ai.chat.private_.components.Member;
import com.ixdaro.ai.chat.private_.properties.CubeDescriptionsService;
import com.ixdaro.ai.chat.private_.service.toolcallback.ToolCapability;
import com.ixdaro.ai.chat.private_.service.utils.LoggerUtils;
import com.ixdaro.ai.chat.private_.toolbox.utils.DiscoveryUtils;
import com.ixdaro.ai.chat.private_.toolbox.utils.ToolsUtils;
import com.ixdaro.ai.chat.private_.toolbox.utils.ValidationUtils;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.ai.tool.annotation.Tool;
import org.springframework.ai.tool.annotation.ToolParam;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Service;
import org.springframework.util.StreamUtils;

/**
 * Toolbox class for cube schema discovery operations.
 * Provides tools to navigate cube structure including cubes, dimensions, hierarchies, levels, measures and member values.
 * This toolbox enables exploration and discovery of OLAP cube metadata.
 */
@Service
@RequiredArgsConstructor
public class DiscoveryTools {

	private final IActivePivotManager activePivotManager;
	private final CubeDescriptionsService cubeDescriptionsService;
	private final IConfigurationService configurationService;
	/**
	 * The path is resolved against the classpath root by ClassPathResource.
	 */
	private static final String ADDITIONAL_ANALYSIS_GUIDANCE_PROMPT_PATH = "prompts/additional_analysis_guidance.txt";

	// Measures dimension
	private static final String MEASURES_DIMENSION_PREFIX = "[Measures]";

	/**
	 * Retrieves the list of available cube names.
	 *
	 * @return list of cube names
	 */
	@ToolCapability("read")
	@Tool(
			name = "getAvailableCubeNames",
			description = "Retrieve the list of available cube names."
	)
	public List<String> retrieveAvailableCubeNames() {
		LoggerUtils.CHAT_LOGGER.debug("Retrieving available cube names.");
		// Only cubes yielded by the granted-cubes stream are listed, so the result can be shorter
		// than the full set of cubes the manager holds.
		return ToolsUtils.getStreamOfGrantedCubes(this.activePivotManager).map(IMultiVersionActivePivot::getId).toList();
	}


	/**
	 * Retrieves the list of context values that can be set on a given cube.
	 * Each entry describes a context value: the property name, the type of
	 * value it accepts, a short description and the default value applied by
	 * the cube when a query does not override it. A name that contains a
	 * template placeholder such as {@code $hierarchy_name$} is a template the
	 * user must complete before setting the context value.
	 *
	 * @param cubeName The name of the cube
	 * @return list of the cube's context values, each a {@link ContextValue}
	 */
	@ToolCapability("read")
	@Tool(
			name = "getAvailableContextValues",
			description = "Retrieve the list of context values that can be set on a given cube. "
					+ "Context values tune the way queries are executed, for instance their time "
					+ "limit or the default member of a hierarchy. Each entry gives the property "
					+ "name to set, the type of value it accepts, a description and the default "
					+ "value the cube applies when a query does not override it. A name containing "
					+ "a placeholder such as $hierarchy_name$ must be completed before being set. "
					+ "Use this to know which context values exist and what they mean before "
					+ "suggesting or setting one."
	)
	public List<ContextValue> retrieveAvailableContextValues(
			@ToolParam(description = "Name of the cube") final String cubeName
	) {
		// The message is built lazily and only when debug logging is enabled.
		LoggerUtils.CHAT_LOGGER.atDebug().log(() -> "Retrieving available context values for cube: " + cubeName);
		final CubeDiscovery cubeDiscovery = ToolsUtils.getCubeDiscovery(this.activePivotManager, cubeName);
		return DiscoveryUtils.getContextValueList(cubeDiscovery);
	}

	/**
	 * Retrieves the list of available measures for a given cube.
	 *
	 * @param cubeName The name of the cube
	 * @param folder The measure folder to retrieve measure from
	 * @return List of measures in the folder
	 */
	@ToolCapability("read")
	@Tool(
			name = "getAvailableMeasuresByFolder",
			description = "Retrieve the list of available measures for a given cube for a specific folder. "
					+ "The folder parameter is required. "
					+ "If you want to have all the available measures, use the tool getAvailableMeasureFolders first to get all the measure folders."
	)
	public List<Measure> retrieveAvailableMeasures(
			@ToolParam(description = "Name of the cube") final String cubeName,
			@ToolParam(description = "Measure folder to retrieve measures from") final MeasureFolder folder
	) {

		// A null folder is rejected before the cube is looked up. The message points the caller to
		// the folder tool so it can retry with a valid folder.
		if (folder == null) {
			throw new IxdaRoRuntimeException(
					"The folder parameter is required. Use getAvailableMeasureFolders to get available folders."
			);
		}

		LoggerUtils.CHAT_LOGGER.atDebug()
				.log(() -> "Retrieving available measures for cube: " + cubeName + " in folder: " + folder);

		final CubeDiscovery cubeDiscovery = ToolsUtils.getCubeDiscovery(this.activePivotManager, cubeName);
		return DiscoveryUtils.getMeasureList(cubeDiscovery, cubeDescriptionsService, folder);
	}

	/**
	 * Retrieves the list of available measure folders for a given cube.
	 * This is useful to discover available folders before querying measures by folder.
	 *
	 * @param cubeName The name of the cube
	 * @return List of measure folders
	 */
	@ToolCapability("read")
	@Tool(
			name = "getAvailableMeasureFolders",
			description = "Retrieve the list of available measure folders for a given cube. "
					+ "Use this to discover folder structure before querying measures by folder. "
					+ "Returns folders from both the cube metadata and configuration."
	)
	public List<MeasureFolder> retrieveMeasureFolders(final String cubeName) {
		LoggerUtils.CHAT_LOGGER.atDebug().log(() -> "Retrieving available measure folders for cube: " + cubeName);

		final CubeDiscovery cubeDiscovery = ToolsUtils.getCubeDiscovery(this.activePivotManager, cubeName);
		return DiscoveryUtils.getMeasureFolderList(cubeDiscovery, cubeDescriptionsService);
	}

	/**
	 * Retrieves the list of available dimensions for a given cube.
	 * This is useful to discover dimension structure before querying hierarchies.
	 *
	 * @param cubeName The name of the cube
	 * @return List of dimensions with name and description
	 */
	@ToolCapability("read")
	@Tool(
			name = "getAvailableDimensions",
			description = "Retrieve the list of available dimensions for a given cube. "
					+ "Use this to discover dimension structure before querying hierarchies. "
					+ "Returns dimensions from the cube metadata along with their descriptions from configuration."
	)
	public List<Dimension> retrieveAvailableDimensions(final String cubeName) {
		LoggerUtils.CHAT_LOGGER.atDebug().log(() -> "Retrieving available dimensions for cube: " + cubeName);

		final CubeDiscovery cubeDiscovery = ToolsUtils.getCubeDiscovery(this.activePivotManager, cubeName);
		return DiscoveryUtils.getDimensionList(cubeDiscovery, this.cubeDescriptionsService);
	}

	/**
	 * Retrieves the list of available hierarchies for a specific dimension in a given cube.
	 * This is useful to discover hierarchy structure before querying levels.
	 *
	 * @param cubeName The name of the cube
	 * @param dimension The dimension to retrieve hierarchies from
	 * @return List of hierarchies of the dimension
	 */
	@ToolCapability("read")
	@Tool(
			name = "getAvailableHierarchies",
			description = "Retrieve the list of available hierarchies for a specific dimension in a given cube. "
					+ "The dimension parameter is required to avoid token overflow on large cubes. "
					+ "Use this to discover hierarchy structure before querying levels. "
					+ "You must first call getAvailableDimensions to get the Dimension object."
	)
	public List<Hierarchy> retrieveAvailableHierarchies(
			@ToolParam(description = "Name of the cube") final String cubeName,
			@ToolParam(description = "Dimension to retrieve hierarchies from") final Dimension dimension
	) {
		LoggerUtils.CHAT_LOGGER.atDebug()
				.log(() -> "Retrieving available hierarchies for cube: " + cubeName + " in dimension: " + dimension);
		// The dimension is checked before discovery so that an unknown dimension gives a named
		// error instead of an empty or failing hierarchy lookup.
		if (!ValidationUtils.checkExistingDimension(this.activePivotManager, cubeName, dimension)) {
			LoggerUtils.CHAT_LOGGER.atError()
				.log(() -> "The dimension " + dimension.getName() + " does not exist in the cube " + cubeName);
			throw new IxdaRoRuntimeException(
					String.format(
							"The dimension %s does not exist in the cube %s",
							dimension.getName(),
							cubeName
					)
			);
		}
		final CubeDiscovery cubeDiscovery = ToolsUtils.getCubeDiscovery(this.activePivotManager, cubeName);
		return DiscoveryUtils.getHierarchyList(cubeDiscovery, dimension, this.cubeDescriptionsService);
	}

	/**
	 * Retrieves the list of available levels for all hierarchies within the given dimension.
	 *
	 * @param cubeName The name of the cube.
	 * @param dimension The dimension to retrieve levels from.
	 * @return List of levels of the dimension's hierarchies
	 */
	@ToolCapability("read")
	@Tool(
			name = "getAvailableLevels",
			description = "Retrieve the list of available levels for all hierarchies within the given dimension."
	)
	public List<Level> retrieveAvailableLevels(@ToolParam(description = "Name of the cube") final String cubeName,
		  @ToolParam(description = "Dimension to retrieve levels from") final Dimension dimension) {

		// The lambda calls dimension.getName() only if debug logging is enabled.
		LoggerUtils.CHAT_LOGGER.atDebug()
				.log(() -> "Retrieving available levels for cube " + cubeName + " in dimension " + dimension.getName());
		// Same existence check as for hierarchies, done before the discovery is built.
		if (!ValidationUtils.checkExistingDimension(this.activePivotManager, cubeName, dimension)) {
			LoggerUtils.CHAT_LOGGER.atError()
				.log(() -> "The dimension " + dimension.getName() + " does not exist in the cube " + cubeName);
			throw new IxdaRoRuntimeException(
				String.format(
					"The dimension %s does not exist in the cube %s",
					dimension.getName(),
					cubeName
				)
			);
		}
		final CubeDiscovery cubeDiscovery = ToolsUtils.getCubeDiscovery(this.activePivotManager, cubeName);
		return DiscoveryUtils.getLevelList(cubeDiscovery, dimension, this.cubeDescriptionsService);
	}


	/**
	 * Retrieves the list of available members for a given level in a cube.
	 *
	 * @param cubeName The name of the cube
	 * @param level The level to retrieve members from
	 * @return List of Members
	 */
	@ToolCapability("read")
	@Tool(
			name = "getAvailableMembersFromLevelIdentifier",
			description = "Retrieve the list of available members for a given level in a cube."
	)
	public List<Member> retrieveAvailableMembersFromLevel(
			@ToolParam(description = "Name of the cube") final String cubeName,
			@ToolParam(description = "Level to retrieve members from") final Level level
	) {
		// Tool entry point; the lookup and validation live in the private method.
		return doRetrieveAvailableMembersFromLevel(cubeName, level);
	}

	/**
	 * Implementation of member retrieval from level.
	 *
	 * @param cubeName The name of the cube
	 * @param level The level to retrieve members from
	 * @return List of Members
	 */
	private List<Member> doRetrieveAvailableMembersFromLevel(final String cubeName, final Level level) {
		// Built once and reused in the debug log and in both error paths, so all of them show the
		// same identifier text.
		final String levelIdentifierString = LevelIdentifier.toDescription(level.getDimensionName(), level.getHierarchyName(), level.getLevelName());
		LoggerUtils.CHAT_LOGGER.atDebug()
				.log(
						() -> "Retrieving available members for level identifier: "
								+ levelIdentifierString
								+ " in cube: "
								+ cubeName
				);
		// Validation happens before the cube version is fetched, so an unknown level never reaches
		// the member lookup.
		if (!ValidationUtils.checkExistingLevel(this.activePivotManager, cubeName, level)) {
			LoggerUtils.CHAT_LOGGER.atError()
				.log(
					() -> "The level "
						+ levelIdentifierString
						+ " does not exist in the cube "
						+ cubeName
				);
			throw new IxdaRoRuntimeException(
				String.format(
					"The level %s does not exist in the cube %s",
					levelIdentifierString,
					cubeName
				)
			);
		}
		final IActivePivotVersion pivot = DiscoveryUtils.getCube(this.activePivotManager, cubeName);
		return DiscoveryUtils.getAvailableMembersInLevel(pivot, level);
	}

	/**
	 * Retrieves the business context of a given cube.
	 *
	 * @param cubeName The name of the cube
	 * @return The businessContext description string
	 */
	@ToolCapability("read")
	@Tool(
			name = "getCubeContext",
			description = "Retrieve the business context of a given cube."
					+ "Use this tool on top of the levels and measures tools to enrich your knowledge of the cube."
					+"No need to use it if you already have the context of the cube."
					+"You can follow the guidelines from getAdditionalAnalysisGuidance to make the best out of the metrics."
	)
	public String retrieveCubeContext(@ToolParam(description = "Name of the cube") final String cubeName) {
		LoggerUtils.CHAT_LOGGER.atDebug().log(() -> "Retrieving context for cube: " + cubeName);

		// Unlike the other tools, this one does no cube lookup or validation. The result is
		// whatever the descriptions service holds for that name.
		return this.cubeDescriptionsService.getDescription(cubeName);
	}

	/**
	 * Retrieves the guidance to use the tool runMdxQuery
	 *
	 * @return The instruction for generating mdx queries
	 */
	@ToolCapability("read")
	@Tool(name = "getAdditionalAnalysisGuidance", description = "Gives a description of how to make the best usage of the tool runMdxQuery.")
	public String retrieveAdditionalAnalysisGuidance() throws IOException {
		LoggerUtils.CHAT_LOGGER.debug("Called cube capabilities");
		// The resource is read from the classpath on every call and decoded as UTF-8. If it cannot
		// be read, the IOException propagates to the tool caller.
		try (InputStream inputStream = new ClassPathResource(ADDITIONAL_ANALYSIS_GUIDANCE_PROMPT_PATH).getInputStream()) {
			return StreamUtils.copyToString(
				inputStream,
				StandardCharsets.UTF_8
			);
		}
	}

	/**
	 * Retrieves a level given its name.
	 *
	 * @param cubeName the name of the cube
	 * @param levelName the name of the level (the level, not the level identifier)
	 * @return a {@link Level}
	 */
	@ToolCapability("read")
	@Tool(
		name = "getLevelFromName",
		description = "Retrieve level from its name"
	)
	public Level getLevelFromName(
		@ToolParam(description = "Name of the cube") final String cubeName,
		@ToolParam(description = "Name of the level") final String levelName
	) {
		LoggerUtils.CHAT_LOGGER.atDebug().log(() -> "Retrieving level " + levelName + " for cube " + cubeName);

		// Both lists are filled through side effects inside the nested forEach calls, so they must
		// stay mutable.
		final List<Level> levels = new ArrayList<>();
		final List<String> levelNames = new ArrayList<>();
		final CubeDiscovery cubeDiscovery = ToolsUtils.getCubeDiscovery(this.activePivotManager, cubeName);
		// Levels are pooled across every dimension and hierarchy. Two hierarchies that both hold a
		// level with the same name therefore always produce several exact matches and an error,
		// even when the requested name is spelled exactly.
		cubeDiscovery.getDimensions().forEach(d -> d.getHierarchies().forEach(h -> {
				// Only visible hierarchies contribute levels, so a level that exists only in a
				// hidden hierarchy can never be returned by name and ends in the no-match error.
				if (h.isVisible()) {
					h.getLevels().forEach(l -> levels.add(
						Level.create(
							new LevelIdentifier(d.getName(), h.getName(), l.getName()),
							this.cubeDescriptionsService.getDescription(cubeDiscovery, new LevelIdentifier(d.getName(), h.getName(), l.getName()))
						)
					));
				}
			}));

		// levelNames keeps the same order and the duplicates of levels. Duplicates matter: they
		// are what the ambiguity check counts.
		levels.forEach(level -> levelNames.add(level.getLevelName()));

		// Check that there is only one match
		final String closestLevelName = ToolsUtils.getClosestMatch(levelNames, levelName);
		final List<Level> possibleMatch = new ArrayList<>();
		for (Level level : levels) {
			// Matching is an exact, case-sensitive comparison against the single closest name. If
			// the closest name equals no level name, the list stays empty and the call fails
			// below.
			if (level.getLevelName().equals(closestLevelName)) {
				possibleMatch.add(level);
			}
		}
		if (possibleMatch.isEmpty()) {
			LoggerUtils.CHAT_LOGGER.atError().log(() -> "Could not find a match for level " + levelName);
			throw new IxdaRoRuntimeException("Could not find a match for level " + levelName);
		} else if (possibleMatch.size() > 1) {
			final StringBuilder errorMessage = new StringBuilder("Found multiple levels matching " + levelName + " : ");
			possibleMatch.forEach(l -> errorMessage.append('"').append(l.getLevelName()).append("\","));
			// Every listed entry carries the same name, because only names equal to
			// closestLevelName were collected; the repetition shows how many hierarchies share it.
			// The builder always ends with a comma here, since at least two entries were appended,
			// so dropping the last character trims only that comma. For example, two matches named
			// Date give `... : "Date","Date",`, which is logged and thrown as `... :
			// "Date","Date"`.
			LoggerUtils.CHAT_LOGGER.atError().log(() -> errorMessage.substring(0, errorMessage.toString().length() - 1));
			throw new IxdaRoRuntimeException(errorMessage.substring(0, errorMessage.toString().length() - 1));
		}
		// Exactly one element remains at this point, because both the empty and the multiple cases
		// have thrown.
		return possibleMatch.getFirst();
	}

	/**
	 * Retrieves a hierarchy given its name.
	 *
	 * @param cubeName the name of the cube
	 * @param hierarchyName the name of the hierarchy (the hierarchy, not the hierarchy identifier)
	 * @return a {@link Hierarchy}
	 */
	@ToolCapability("read")
	@Tool(
		name = "getHierarchyFromName",
		description = "Retrieve hierarchy from its name"
	)
	public Hierarchy getHierarchyFromName(
		@ToolParam(description = "Name of the cube") final String cubeName,
		@ToolParam(description = "Name of the hierarchy") final String hierarchyName
	) {
		LoggerUtils.CHAT_LOGGER.atDebug().log(() -> "Retrieving hierarchy " + hierarchyName + " for cube " + cubeName);
		final CubeDiscovery cubeDiscovery = ToolsUtils.getCubeDiscovery(this.activePivotManager, cubeName);
		// Hierarchies from all dimensions are pooled. A hierarchy name reused in two dimensions
		// yields several matches and is rejected rather than resolved to either one.
		final List<Hierarchy> hierarchies = cubeDiscovery.getDimensions()
			.stream()
			.map(d -> DiscoveryUtils.getHierarchyList(cubeDiscovery, Dimension.create(d.getName(), ""), this.cubeDescriptionsService))
			.flatMap(List::stream)
			.toList();

		final List<String> hierarchyNames = hierarchies.stream().map(Hierarchy::getHierarchyName).toList();

		// Check that there is only one match
		final String closestHierarchyName = ToolsUtils.getClosestMatch(hierarchyNames, hierarchyName);
		final List<Hierarchy> possibleMatch = hierarchies.stream()
			.filter(h -> h.getHierarchyName().equals(closestHierarchyName))
			.toList();

		if (possibleMatch.isEmpty()) {
			LoggerUtils.CHAT_LOGGER.atError().log(() -> "Could not find a match for hierarchy " + hierarchyName);
			throw new IxdaRoRuntimeException("Could not find a match for hierarchy " + hierarchyName);
		} else if (possibleMatch.size() > 1) {
			final StringBuilder errorMessage = new StringBuilder("Found multiple hierarchies matching " + hierarchyName + " : ");
			possibleMatch.forEach(hierarchy -> errorMessage.append('"').append(hierarchy.getHierarchyName()).append("\","));
			// Same trimming as for levels: the builder ends with a comma after at least two
			// entries, and only that comma is removed.
			LoggerUtils.CHAT_LOGGER.atError().log(() -> errorMessage.substring(0, errorMessage.toString().length() - 1));
			throw new IxdaRoRuntimeException(errorMessage.substring(0, errorMessage.toString().length() - 1));
		}
		// Exactly one hierarchy remains here; the other cases have thrown.
		return possibleMatch.getFirst();
	}

	/**
	 * Retrieves a measure given its name.
	 *
	 * @param cubeName the name of the cube
	 * @param measureName the name of the measure
	 * @return a {@link Measure}
	 */
	@ToolCapability("read")
	@Tool(
		name = "getMeasureFromName",
		description = "Retrieve measure from its name"
	)
	public Measure getMeasureFromName(
		@ToolParam(description = "Name of the cube") final String cubeName,
		@ToolParam(description = "Name of the measure") final String measureName
	) {
		LoggerUtils.CHAT_LOGGER.atDebug().log(() -> "Retrieving measure " + measureName + " for cube " + cubeName);
		final CubeDiscovery cubeDiscovery = ToolsUtils.getCubeDiscovery(this.activePivotManager, cubeName);
		// Folders come from both the cube metadata and the descriptions service, as in the folder
		// tool.
		final List<MeasureFolder> measureFolders = DiscoveryUtils.getMeasureFolderList(cubeDiscovery, this.cubeDescriptionsService);
		// Measures from every folder are pooled. A name returned under more than one folder counts
		// as several matches and makes the lookup fail.
		final List<Measure> measures = measureFolders.stream()
			.map(folder -> DiscoveryUtils.getMeasureList(cubeDiscovery, this.cubeDescriptionsService, folder))
			.flatMap(List::stream)
			.toList();
		final List<String> measureNames = measures.stream().map(Measure::getName).toList();

		// Check that there is only one match
		final String closestMeasureName = ToolsUtils.getClosestMatch(measureNames, measureName);
		final List<Measure> possibleMatch = new ArrayList<>();
		for (Measure measure : measures) {
			if (measure.getName().equals(closestMeasureName)) {
				possibleMatch.add(measure);
			}
		}

		if (possibleMatch.isEmpty()) {
			LoggerUtils.CHAT_LOGGER.atError().log(() -> "Could not find a match for measure " + measureName);
			throw new IxdaRoRuntimeException("Could not find a match for measure " + measureName);
		} else if (possibleMatch.size() > 1) {
			final StringBuilder errorMessage = new StringBuilder("Found multiple measures matching " + measureName + " : ");
			possibleMatch.forEach(measure -> errorMessage.append('"').append(measure.getName()).append("\","));
			// Same trimming as for levels: only the final comma is removed, and every listed entry
			// repeats the same measure name.
			LoggerUtils.CHAT_LOGGER.atError().log(() -> errorMessage.substring(0, errorMessage.toString().length() - 1));
			throw new IxdaRoRuntimeException(errorMessage.substring(0, errorMessage.toString().length() - 1));
		}
		// Exactly one measure remains here; the other cases have thrown.
		return possibleMatch.getFirst();
	}

	/**
	 * Retrieves a member given its name and the level it belongs to.
	 *
	 * @param cubeName the name of the cube
	 * @param level the level to search in
	 * @param memberName the name of the member
	 * @return a {@link Member}
	 */
	@ToolCapability("read")
	@Tool(
		name = "getMemberFromName",
		description = "Retrieve member from its name and its level name"
	)
	public Member getMemberFromName(
		@ToolParam(description = "Name of the cube") final String cubeName,
		@ToolParam(description = "Level to search in") final Level level,
		@ToolParam(description = "Name of the member") final String memberName
	) {
	    final String levelIdentifierString = LevelIdentifier.toDescription(level.getDimensionName(), level.getHierarchyName(), level.getLevelName());
	    LoggerUtils.CHAT_LOGGER.atDebug().log(() -> "Retrieving member " + memberName + " from level " + levelIdentifierString + " for cube " + cubeName);

		// The level is checked before any member is fetched, so an unknown level fails with a
		// message naming the cube, not with a lookup error.
		if (!ValidationUtils.checkExistingLevel(this.activePivotManager, cubeName, level)) {
			LoggerUtils.CHAT_LOGGER.atError()
				.log(() -> "The level " + levelIdentifierString + " does not exist in the cube " + cubeName);
			throw new IxdaRoRuntimeException(String.format("The level %s does not exist in the cube %s.", levelIdentifierString, cubeName));
		}

		// The whole member list of the level is loaded before matching, so the cost grows with the
		// number of members in the level.
		final List<Member> members = DiscoveryUtils.getAvailableMembersInLevel(
				DiscoveryUtils.getCube(this.activePivotManager, cubeName),
				level
		);

		final List<String> memberNames = members.stream().map(Member::getMemberName).toList();

		// Check that there is only one match
		final String closestMemberName = ToolsUtils.getClosestMatch(memberNames, memberName);
		final List<Member> possibleMatch = new ArrayList<>();
		for (Member m : members) {
			// Exact comparison with the closest name. Member names that are duplicated within the
			// level end in the ambiguity error below.
			if (m.getMemberName().equals(closestMemberName)) {
				possibleMatch.add(m);
			}
		}

		if (possibleMatch.isEmpty()) {
			LoggerUtils.CHAT_LOGGER.atError().log(() -> "Could not find a match for member " + memberName + " in level " + levelIdentifierString);
			throw new IxdaRoRuntimeException("Could not find a match for member " + memberName + " in level " + levelIdentifierString);
		} else if (possibleMatch.size() > 1) {
			final StringBuilder errorMessage = new StringBuilder("Found multiple members matching " + memberName + " in level " + levelIdentifierString + " : ");
			possibleMatch.forEach(member -> errorMessage.append('"').append(member.getMemberName()).append("\","));
			// Same trimming as for levels: only the final comma is removed, and every listed entry
			// repeats the same member name.
			LoggerUtils.CHAT_LOGGER.atError().log(() -> errorMessage.substring(0, errorMessage.toString().length() - 1));
			throw new IxdaRoRuntimeException(errorMessage.substring(0, errorMessage.toString().length() - 1));
		}

		// Exactly one member remains here; the other cases have thrown.
		return possibleMatch.getFirst();
	}

	/**
	 * Returned as a set, so duplicate KPI names appear once.
	 */
	@ToolCapability("read")
	@Tool(
		name = "retrieveKpis",
		description = "Fetches a list of the available KPIs from the cube."
	)
	public Set<String> retrieveKpis(
		@ToolParam(description = "Name of the cube") final String cubeName
	) {
		LoggerUtils.CHAT_LOGGER.atDebug().log(() -> "Retrieving KPIs for cube: " + cubeName);
		final CubeDiscovery cubeDiscovery = ToolsUtils.getCubeDiscovery(this.activePivotManager, cubeName);
		return DiscoveryUtils.getKpis(cubeDiscovery, this.configurationService, cubeName);
	}

	/**
	 * Lists every calculated member, including calculated measures. Lookup failures are rethrown
	 * as IxdaRoRuntimeException.
	 */
	@ToolCapability("read")
	@Tool(
		name = "retrieveCalculatedMembers",
		description = "Fetches a list of the available calculated members from the cube."
	)
	public Set<String> retrieveCalculatedMembers(
		@ToolParam(description = "Name of the cube") final String cubeName
	) {
		LoggerUtils.CHAT_LOGGER.atDebug().log(() -> "Retrieving calculated members for cube: " + cubeName);
		try {
			return DiscoveryUtils.getCalculatedMembers(this.activePivotManager, this.configurationService, cubeName);
		} catch (RuntimeException e) {
			LoggerUtils.CHAT_LOGGER.atError().log(() -> "Failed to retrieve calculated members for cube " + cubeName + ": ");
			// Any runtime failure, including one that is already an IxdaRoRuntimeException, is
			// wrapped once more, and the original is kept as the cause.
			throw new IxdaRoRuntimeException(e);
		}
	}

	/**
	 * Calculated measures are the calculated members that belong to the Measures dimension,
	 * selected by name prefix.
	 */
	@ToolCapability("read")
	@Tool(
		name = "retrieveCalculatedMeasures",
		description = "Fetches a list of the available calculated measures from the cube."
	)
	public Set<String> retrieveCalculatedMeasures(
		@ToolParam(description = "Name of the cube") final String cubeName
	) {
		LoggerUtils.CHAT_LOGGER.atDebug().log(() -> "Retrieving calculated measures for cube: " + cubeName);
		try {
			final Set<String> calculatedMembers  = DiscoveryUtils.getCalculatedMembers(this.activePivotManager, this.configurationService, cubeName);
			// Only names starting with the exact, case-sensitive prefix "[Measures]" are kept. For
			// example, "[Measures].[Margin]" passes and "[Time].[Last Year]" does not. The result
			// is unmodifiable.
			return calculatedMembers.stream().filter(uniqueName -> uniqueName.startsWith(MEASURES_DIMENSION_PREFIX)).collect(Collectors.toUnmodifiableSet());
		} catch (RuntimeException e) {
			LoggerUtils.CHAT_LOGGER.atError().log(() -> "Failed to retrieve calculated measures for cube " + cubeName + ": ");
			// Same wrapping as for calculated members: the original exception becomes the cause of
			// a new IxdaRoRuntimeException.
			throw new IxdaRoRuntimeException(e);
		}
	}

	/**
	 * Named sets are listed by name only. The tool description tells the caller they can be placed
	 * like a level but not used in filters.
	 */
	@ToolCapability("read")
	@Tool(
		name = "retrieveNamedSets",
		description = "Fetches a list of the available named sets from the cube. A named set can be used as a level, but not in the filters."
	)
	public Set<String> retrieveNamedSets(
		@ToolParam(description = "Name of the cube") final String cubeName
	) {
		LoggerUtils.CHAT_LOGGER.atDebug().log(() -> "Retrieving named sets for cube: " + cubeName);
		final CubeDiscovery cubeDiscovery = ToolsUtils.getCubeDiscovery(this.activePivotManager, cubeName);
		return DiscoveryUtils.getNamedSets(cubeDiscovery, this.configurationService, cubeName);
	}
}
