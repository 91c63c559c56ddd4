package com.ixdaro.ai.chat.private_.toolbox.utils;

import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.intf.api.contextvalues.mdx.IMdxContext;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.DimensionIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.ICalculatedMemberDescription;
import com.ixdaro.activepivot.core.intf.api.description.IMdxElementDescription;
import com.ixdaro.activepivot.server.impl.private_.builder.discovery.impl.JsonDiscoveryBuilder;
import com.ixdaro.activepivot.server.intf.api.entitlements.IActivePivotContentService;
import com.ixdaro.activepivot.server.intf.api.webservices.IConfigurationService;
import com.ixdaro.activepivot.server.json.api.discovery.ContextValueDiscovery;
import com.ixdaro.activepivot.server.json.api.discovery.CubeDiscovery;
import com.ixdaro.activepivot.server.json.api.discovery.DimensionDiscovery;
import com.ixdaro.activepivot.server.json.api.discovery.HierarchyDiscovery;
import com.ixdaro.activepivot.server.json.api.discovery.JsonContextValue;
import com.ixdaro.activepivot.server.json.api.discovery.KpiDiscovery;
import com.ixdaro.activepivot.server.json.api.discovery.MeasureDiscovery;
import com.ixdaro.activepivot.server.json.api.discovery.SetDiscovery;
import com.ixdaro.ai.chat.avinternal.components.MeasureFolder;
import com.ixdaro.ai.chat.private_.components.ContextValue;
import com.ixdaro.ai.chat.private_.components.Dimension;
import com.ixdaro.ai.chat.private_.components.Hierarchy;
import com.ixdaro.ai.chat.private_.components.Level;
import com.ixdaro.ai.chat.private_.components.Measure;
import com.ixdaro.ai.chat.private_.components.Member;
import com.ixdaro.ai.chat.private_.properties.CubeDescriptionsService;
import com.ixdaro.ai.chat.private_.service.utils.LoggerUtils;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.exceptions.service.ForbiddenAccessException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.experimental.UtilityClass;

/**
 * Utility class for discovery operations on cube components.
 */
@UtilityClass
public class DiscoveryUtils {

	/** Marks a property placeholder in context value names. */
	static final char PROPERTY_PLACEHOLDER_MARKER = '$';

	/**
	 * The context values internal to auto-explain that are not user settable.
	 */
	private static final Set<String> AUTO_EXPLAIN_CONTEXT_VALUES = Set.of("comparingParameter", "finalMember");


	/**
	 * Normalizes a measure folder name by providing a default value for null or empty folder names.
	 *
	 * <p>This utility method ensures that folder names are consistently handled throughout the system
	 * by replacing null or empty folder names with a standard default value.
	 */
	public static String normalizeFolderName(final String folder) {
		// This default must stay equal to the folder name given to the root folder in
		// getMeasureFolderList, otherwise measures without a folder would match no listed folder
		// in getMeasureList.
		return (folder == null || folder.isEmpty()) ? "rootFolder" : folder;
	}

	/**
	 * Fetches the names of all calculated members visible to the caller.
	 *
	 * <p>The declared ones come from the MDX context of the active head version, the saved ones are listed with
	 * their permissions through the {@link IConfigurationService}.
	 */
	public static Set<String> getCalculatedMembers(
		final IActivePivotManager activePivotManager,
		final IConfigurationService configurationService,
		final String cubeName) {
		// A name found both among the declared and the saved members is kept once, and the
		// returned set cannot be modified.
		return Stream
			.concat(
				getDeclaredCalculatedMembers(activePivotManager, cubeName).map(IMdxElementDescription::getUniqueName),
				configurationService.getCalculatedMembers(cubeName).getPermissions().keySet().stream()
			)
			.collect(Collectors.toUnmodifiableSet());
	}

	/**
	 * Fetches the description of a calculated member visible to the caller, if it exists.
	 *
	 * <p>A member saved in the content service takes precedence over one declared in the MDX context of the
	 * active head version.
	 */
	public static Optional<ICalculatedMemberDescription> findCalculatedMember(
		final IActivePivotManager activePivotManager,
		final IActivePivotContentService contentService,
		final String cubeName,
		final String uniqueName) {
		// The stream is built before the saved lookup, so an unknown or non-granted cube throws
		// IxdaRoRuntimeException even when a saved member exists. The stream itself is only
		// consumed when no saved member is found.
		final Stream<ICalculatedMemberDescription> declared = getDeclaredCalculatedMembers(activePivotManager, cubeName);
		// The supplier runs only when the saved lookup is empty, and the first declared member
		// with an equal unique name wins.
		return findSavedCalculatedMember(contentService, cubeName, uniqueName)
			.or(() -> declared.filter(member -> uniqueName.equals(member.getUniqueName())).findFirst());
	}

	/**
	 * Fetches the description of a saved calculated member visible to the caller, if any.
	 *
	 * <p>The getter throws a {@link ForbiddenAccessException} instead of returning an empty result when the caller
	 * lacks the corresponding permission, so a denied access is caught rather than propagated and treated as if
	 * there were no saved member.
	 */
	private static Optional<ICalculatedMemberDescription> findSavedCalculatedMember(
		final IActivePivotContentService contentService,
		final String cubeName,
		final String uniqueName) {
		final IActivePivotContentService.IDescriptionWithPermissions<ICalculatedMemberDescription> saved;
		try {
			saved = contentService.getCalculatedMember(cubeName, uniqueName);
		} catch (final ForbiddenAccessException e) {
			// The message is built only when debug logging is enabled.
			LoggerUtils.CHAT_LOGGER.atDebug().log(() -> "Calculated member " + uniqueName + " of cube " + cubeName + " is not readable by the caller.");
			return Optional.empty();
		}
		// A null result from the content service also reads as no saved member.
		return Optional.ofNullable(saved).map(IActivePivotContentService.IDescriptionWithPermissions::getDescription);
	}

	/**
	 * Fetches the calculated member descriptions declared in the MDX context of the active head version, this is the
	 * declared part of the calculated members, {@link IConfigurationService#getCalculatedMembers(String)} only holds
	 * saved ones.
	 */
	private static Stream<ICalculatedMemberDescription> getDeclaredCalculatedMembers(
		final IActivePivotManager activePivotManager,
		final String cubeName) {
		// Throws IxdaRoRuntimeException when the cube does not exist or is not granted to the
		// caller.
		final IMdxContext mdxContext = getCube(activePivotManager, cubeName).getContext().get(IMdxContext.class);
		// Both a missing MDX context and a null member list yield no declared member.
		if (mdxContext == null || mdxContext.getCalculatedMembers() == null) {
			return Stream.empty();
		}
		return mdxContext.getCalculatedMembers().stream();
	}

	/**
	 * Fetches the names of all named sets visible to the caller, from the cube discovery and from the
	 * {@link IConfigurationService}, deduplicated.
	 *
	 * <p>Each set name is bracketed so that it can be spliced into an MDX query.
	 */
	public static Set<String> getNamedSets(
		final CubeDiscovery cubeDiscovery,
		final IConfigurationService configurationService,
		final String cubeName) {
		// Names are bracketed before collecting, so "Top" from one source and "[Top]" from the
		// other end up as a single entry.
		return Stream
			.concat(
				cubeDiscovery.getSets().stream().map(SetDiscovery::getName),
				configurationService.getNamedSets(cubeName).getPermissions().keySet().stream()
			)
			.map(DiscoveryUtils::bracketName)
			.collect(Collectors.toUnmodifiableSet());
	}

	/**
	 * Fetches the names of all KPIs visible to the caller.
	 *
	 * <p>The declared ones come from the cube discovery, the saved ones from the {@link IConfigurationService}. The
	 * two sources might both provide the same KPI, hence the merge and deduplicate logic.
	 */
	public static Set<String> getKpis(
		final CubeDiscovery cubeDiscovery,
		final IConfigurationService configurationService,
		final String cubeName) {
		// Unlike named sets, KPI names are returned without brackets.
		return Stream
			.concat(
				cubeDiscovery.getKpis().stream().map(KpiDiscovery::getName),
				configurationService.getKpis(cubeName).getPermissions().keySet().stream()
			)
			.collect(Collectors.toUnmodifiableSet());
	}

	/**
	 * Wraps the name with square brackets when it is not bracketed already, so it renders as an MDX identifier.
	 */
	private static String bracketName(final String name) {
		// Only the first character is checked: "Top" becomes "[Top]", while "[Top]" is returned
		// unchanged.
		return name.startsWith("[") ? name : "[" + name + "]";
	}

	/**
	 * Gets the current cube.
	 * The version used is the head of the active pivot.
	 *
	 * @param activePivotManager the current active pivot manager
	 * @param cubeName the name of the cube to validate
	 * @return the cube version associated with the name.
	 * @throws IxdaRoRuntimeException if the cube does not exist
	 */
	public static IActivePivotVersion getCube(final IActivePivotManager activePivotManager, final String cubeName) {
		return getMultiVersionActivePivot(activePivotManager, cubeName).getHead();
	}

	/**
	 * Gets the current cube.
	 *
	 * @param activePivotManager the current active pivot manager
	 * @param cubeName the name of the cube to validate
	 * @return the cube associated with the name.
	 * @throws IxdaRoRuntimeException if the cube does not exist
	 */
	public static IMultiVersionActivePivot getMultiVersionActivePivot(
		final IActivePivotManager activePivotManager,
		final String cubeName) {
		// The lookup goes through the cubes granted to the caller, so an existing cube the caller
		// may not access gets the same "does not exist" error.
		if (ValidationUtils.checkExistingCube(activePivotManager, cubeName)) {
			return activePivotManager.getActivePivot(cubeName);
		} else {
			throw new IxdaRoRuntimeException("Cube with name " + cubeName + " does not exist in the application.");
		}
	}

	/**
	 * Retrieves all measure folders for a given CubeDiscovery object.
	 * @param cubeDiscovery the CubeDiscovery object to retrieve measure folders for
	 * @return a list of measure folders
	 */
	public static List<MeasureFolder> getMeasureFolderList(
		final CubeDiscovery cubeDiscovery,
		final CubeDescriptionsService cubeDescriptionsService) {
		// Null and empty folder names are left out here because those measures are listed under
		// the root folder added below.
		final Set<MeasureFolder> allFolders = cubeDiscovery.getMeasures()
			.stream()
			.filter(MeasureDiscovery::isVisible)
			.map(MeasureDiscovery::getFolder)
			.filter(folder -> folder != null && !folder.isEmpty())
			.map(folderName -> MeasureFolder
				.create(
					folderName,
					cubeDescriptionsService.getDescription(cubeDiscovery.getName(), folderName)
				)
			)
			.collect(Collectors.toSet());
		// The root folder is always listed, even when every visible measure has a folder, and its
		// name must match normalizeFolderName.
		allFolders.add(MeasureFolder.create("rootFolder", "Measures without folder"));
		// The list follows the iteration order of the set, not the order of the measures in the
		// discovery.
		return new ArrayList<>(allFolders);
	}

	/**
	 * Retrieves all measures in a given measure folder for a given CubeDiscovery object.
	 *
	 * @param cubeDiscovery the CubeDiscovery object to retrieve measures for
	 * @param cubeDescriptionsService component containing the cube descriptions
	 * @param folder the measure folder
	 * @return a list of the measures in the folder
	 */
	public static List<Measure> getMeasureList(
		final CubeDiscovery cubeDiscovery,
		final CubeDescriptionsService cubeDescriptionsService,
		final MeasureFolder folder) {
		// Hidden measures are left out. A measure with a null or empty folder belongs to
		// "rootFolder", so asking for that folder returns them.
		return cubeDiscovery.getMeasures()
			.stream()
			.filter(MeasureDiscovery::isVisible)
			.filter(m -> {
				// Normalizing lets null and empty folders compare equal to "rootFolder".
				final String measureFolder = normalizeFolderName(m.getFolder());
				return folder.getName().equals(measureFolder);
			})
			.map(m -> Measure
				.create(
					m.getName(),
					cubeDescriptionsService.getDescription(cubeDiscovery, m),
					folder
				)
			)
			.toList();
	}

	/**
	 * Retrieves all dimensions for a given CubeDiscovery object.
	 * @param cubeDiscovery the CubeDiscovery object to retrieve dimensions for
	 * @return a list of dimensions
	 */
	public static List<Dimension> getDimensionList(
		final CubeDiscovery cubeDiscovery,
		final CubeDescriptionsService cubeDescriptionsService) {
		// Hidden dimensions are left out.
		return cubeDiscovery.getDimensions().stream()
			.filter(DimensionDiscovery::isVisible)
			.map(dimensionDiscovery -> Dimension
				.create(
					dimensionDiscovery.getName(),
					cubeDescriptionsService
						.getDescription(cubeDiscovery, new DimensionIdentifier(dimensionDiscovery.getName()))
				)
			)
			.toList();
	}

	/**
	 * Returns the list of hierarchies of the specified dimension from a given CubeDiscovery object.
	 *
	 * @param cubeDiscovery the CubeDiscovery object to retrieve hierarchies from
	 * @param dimension specified dimension
	 * @return a list of hierarchies from specified dimension
	 */

	public static List<Hierarchy> getHierarchyList(
		final CubeDiscovery cubeDiscovery,
		final Dimension dimension,
		final CubeDescriptionsService cubeDescriptionsService) {
		// The dimension itself is looked up without a visibility filter, and an unknown name
		// throws.
		final DimensionDiscovery dimensionDiscovery = cubeDiscovery
			.getDimensions()
			.stream()
			.filter(d -> d.getName().equals(dimension.getName()))
			.findFirst()
			.orElseThrow(() -> new IxdaRoRuntimeException("Dimension " + dimension + " not found in cube discovery"));

		// Hidden hierarchies are left out. The identifier takes the dimension name from the
		// argument, which equals the discovered one.
		return dimensionDiscovery.getHierarchies().stream()
			.filter(HierarchyDiscovery::isVisible)
			.map(hierarchyDiscovery -> {
					final HierarchyIdentifier hierarchyIdentifier = new HierarchyIdentifier(
						dimension.getName(),
						hierarchyDiscovery.getName()
					);
					return Hierarchy
						.create(
							hierarchyIdentifier,
							cubeDescriptionsService.getDescription(cubeDiscovery, hierarchyIdentifier)
						);
				}
			)
			.toList();
	}

	/**
	 * Returns the list of levels of the specified dimension in a given CubeDiscovery object.
	 *
	 * @param cubeDiscovery the CubeDiscovery object to retrieve levels from
	 * @param dimension the specified dimension
	 * @return a list of levels from specified dimension
	 */
	public static List<Level> getLevelList(
		final CubeDiscovery cubeDiscovery,
		final Dimension dimension,
		final CubeDescriptionsService cubeDescriptionsService) {
		// Retrieve the dimension from the cube discovery
		final DimensionDiscovery dim = cubeDiscovery
			.getDimensions()
			.stream()
			.filter(d -> d.getName().equals(dimension.getName()))
			.findFirst()
			.orElseThrow(() -> new IxdaRoRuntimeException("Dimension " + dimension + " not found in cube discovery"));

		// Only hierarchies are filtered on visibility. Every level of a visible hierarchy is
		// listed.
		final List<HierarchyDiscovery> hierarchies = dim.getHierarchies().stream()
			.filter(HierarchyDiscovery::isVisible)
			.toList();
		// Map the levels from each visible hierarchy to Level objects
		return hierarchies.stream()
			.flatMap(hierarchyDiscovery -> hierarchyDiscovery.getLevels().stream()
				.map(levelDiscovery -> {
					final LevelIdentifier levelIdentifier =
						new LevelIdentifier(dimension.getName(), hierarchyDiscovery.getName(), levelDiscovery.getName());
					return Level.create(levelIdentifier, cubeDescriptionsService.getDescription(cubeDiscovery, levelIdentifier));
				})
			)
			.toList();
	}

	/**
	 * Returns the list of context values declared in the given CubeDiscovery object.
	 *
	 * <p>A configurable context value has a property placeholder in its name. Such a value is returned once as is,
	 * without a value, then once for each context value of the cube whose name starts with the part before the
	 * placeholder.
	 *
	 * @param cubeDiscovery the CubeDiscovery object to retrieve context values from
	 * @return a list of context values from specified Cube
	 */
	public static List<ContextValue> getContextValueList(final CubeDiscovery cubeDiscovery) {
		// The map holds only cube context values that have a non-null value.
		final Map<String, String> cubeContextValues = flattenContextValues(cubeDiscovery);
		final List<ContextValue> contextValues = new ArrayList<>();
		for (final ContextValueDiscovery contextValueDiscovery : getAvailableContextValues()) {
			final String name = contextValueDiscovery.getName();
			// A negative index means the name has no placeholder and names a single context value.
			final int placeholderIndex = name.indexOf(PROPERTY_PLACEHOLDER_MARKER);
			if (placeholderIndex < 0) {
				// The value is null when the cube does not set this context value.
				contextValues.add(ContextValue.create(name, contextValueDiscovery, cubeContextValues.get(name)));
				continue;
			}
			// The templated name itself comes first with no value, followed by the concrete values
			// that match it.
			contextValues.add(ContextValue.create(name, contextValueDiscovery, null));
			// For a name "a.$x" the prefix is "a.". A marker at index 0 gives an empty prefix,
			// which every cube context value starts with.
			final String namePrefix = name.substring(0, placeholderIndex);
			// The map order is unspecified, and a cube value matching the prefixes of several
			// templates is added once per template.
			cubeContextValues
				.entrySet()
				.stream()
				.filter(cubeContextValue -> cubeContextValue.getKey().startsWith(namePrefix))
				.forEach(
					cubeContextValue -> contextValues.add(
						ContextValue.create(cubeContextValue.getKey(), contextValueDiscovery, cubeContextValue.getValue())
					)
				);
		}
		return contextValues;
	}

	/**
	 * Returns the static catalog of available context values.
	 *
	 * <p>The context values reserved to auto-explain are left out, they are not user settable.
	 */
	public static List<ContextValueDiscovery> getAvailableContextValues() {
		// A new discovery is built on every call.
		return new JsonDiscoveryBuilder()
			.build()
			.getContextValues()
			.stream()
			.filter(contextValueDiscovery -> !AUTO_EXPLAIN_CONTEXT_VALUES.contains(contextValueDiscovery.getName()))
			.toList();
	}


	/**
	 * Flattens the context values reported by the discovery of the cube into a map from name to value, leaving out
	 * those without a value.
	 */
	private static Map<String, String> flattenContextValues(final CubeDiscovery cubeDiscovery) {
		final List<JsonContextValue> cubeContextValues = cubeDiscovery.getContextValues();
		// A missing list reads as no context value set.
		if (cubeContextValues == null) {
			return Map.of();
		}
		return cubeContextValues.stream()
			.filter(cubeContextValue -> cubeContextValue.getValue() != null)
			// The first entry wins on duplicate names
			.collect(
				Collectors.toMap(
					JsonContextValue::getName,
					JsonContextValue::getValue,
					(first, second) -> first
				)
			);
	}

	/**
	 * Retrieves a list of all formatted members in a specified level.
	 *
	 * @param pivot the cube containing the level
	 * @param level the level to get members from
	 * @return a list of all members in the specified level
	 */
	public static List<Member> getAvailableMembersInLevel(final IActivePivotVersion pivot, final Level level) {
		// The ordinal of this level selects which members of the hierarchy are retrieved.
		final LevelIdentifier levelIdentifier = level.toLevelIdentifier();
		final ILevelInfo levelInfo = HierarchiesUtil.getLevel(pivot, levelIdentifier);

		// The cast throws ClassCastException when the hierarchy of the level is not an
		// IAxisHierarchy.
		final IAxisHierarchy hierarchy = (IAxisHierarchy) HierarchiesUtil.getHierarchy(pivot, levelIdentifier.getHierarchy());
		final List<Member> formattedMembers = new ArrayList<>();

		hierarchy.retrieveMembers(levelInfo.getOrdinal()).forEach(axisMember -> {
			final Object[] objectPath = axisMember.getObjectPath();
			final String[] namePath = new String[objectPath.length];
			for (int i = 0; i < objectPath.length; i++) {
				// Each element of the object path is converted with toString, so the name path has
				// exactly as many elements as the object path.
				namePath[i] = objectPath[i].toString();
			}
			final Member member = Member.create(level, namePath);
			formattedMembers.add(member);
		});

		return formattedMembers;
	}
}
