package com.ixdaro.ai.autoexplain.private_.constants.drilldown;

import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.server.impl.private_.builder.discovery.impl.CatalogDiscoveryBuilder;
import com.ixdaro.activepivot.server.json.api.discovery.CubeDiscovery;
import com.ixdaro.ai.autoexplain.avinternal.measures.AutoExplainUserProperties;
import com.ixdaro.ai.autoexplain.private_.constants.drilldown.utils.AutoExplainDrilldownConstantsUtils;
import com.ixdaro.ai.autoexplain.private_.constants.drilldown.utils.HierarchiesToExploreUtils;
import com.ixdaro.ai.autoexplain.private_.output.intermediate.Member;
import com.ixdaro.ai.autoexplain.private_.rest.JsonAutoExplainParameters;
import com.ixdaro.ai.autoexplain.private_.service.HierarchyIdentifierToLevelDepth;
import com.ixdaro.ai.autoexplain.private_.utils.WidgetContextValuesUtils;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;

/**
 * All hard constants needed for the auto-explain analysis.
 */
@Getter
public final class AutoExplainDrillDownConstants {

    /**
     * Name of the cube to explore.
     */
    private final String cubeName;

    /**
     * Name of the schema the cube belongs to.
     */
    private final String schemaName;

    /**
     * Manager containing the cube.
     */
    private final IActivePivotManager manager;

    /**
     * Head version of the cube.
     */
    private final IActivePivotVersion pivot;

    /**
     * Name of the measure the profiler will use to find the relevant hierarchies to explore.
     */
    private final String measureToCompare;

    /**
     * Correspondance between the hierachy identifier and the list of ILevel of this hierachy,
     * in the natural order.
     */
    private final Map<HierarchyIdentifier, List<ILevelInfo>> levelsMap;

    /**
     * Input on how many levels we have to get from the initial location to info where we are
     * in the drilldown.
     */
    private final HierarchyIdentifierToLevelDepth hierarchyIdentifierToLevelDepth;

    /**
     * Level to compare.
     */
    private final ILevelInfo levelToCompare;

    /**
     * Members to compare.
     */
    private final List<Object> membersToCompare;

    /**
     * Members which have been identified.
     */
    private final Member identifiedMembers;

    /**
     * Whether we want the profiler to output a summary at the end of the exploration.
     */
    private final boolean summaryRequested;

    /**
     * Is called from the UI or not.
     */
    private final boolean isUiPage;

    /**
     * Initial variation being explored.
     */
    private final double initialVariation;
    
    /**
     * Whether we want the profiler to output all contribution tables.
     */
    private final boolean contributionTablesRequested;
    

    /**
     * Initial location of the exploration.
     */
    private final Member initialLocation;
    
    /**
     * Per-cube settings taken from the user properties. They drive which hierarchies may be
     * explored and in which format.
     */
    private final AutoExplainUserProperties.AutoExplainConfiguration autoExplainConfiguration;

    /**
     * Filters on the cube, as provided by the user. They must not be mutated, always read from them.
     */
    private final ICubeFilter originalCubeFilters;

    /**
     * The widget binding context values (MDX placeholders and serialized cube filter),
     * surfaced so that tools can re-inject them into fresh per-query contexts.
     */
    private final List<IContextValue> widgetContextValues;

    /**
     * Constructor.
     *
     * @param jsonAutoExplainParameters input request
     * @param manager manager containing the cube
     * @param autoExplainUserProperties properties containing config info
     *
     * @throws IllegalArgumentException when configuration is wrong
     */
    public AutoExplainDrillDownConstants(
            final JsonAutoExplainParameters jsonAutoExplainParameters,
            final IActivePivotManager manager,
            final AutoExplainUserProperties autoExplainUserProperties)
            throws IllegalArgumentException {
        this.cubeName = jsonAutoExplainParameters.cubeName();
        final var multiVersionActivePivot =
                AutoExplainDrilldownConstantsUtils.retrieveMultiVersionActivePivot(
                        manager, this.cubeName);
        // Taken once; every lookup made through this object uses the head version captured here.
        this.pivot = multiVersionActivePivot.getHead();

        WidgetContextValuesUtils.WidgetContextValues widgetContext =
                WidgetContextValuesUtils.decode(jsonAutoExplainParameters.context());
        this.widgetContextValues = widgetContext.contextValues();

        final CubeDiscovery cubeDiscovery =
                CatalogDiscoveryBuilder.createCubeDiscovery(multiVersionActivePivot);
        this.autoExplainConfiguration = AutoExplainDrilldownConstantsUtils.getCubeConfig(autoExplainUserProperties, cubeName)
                .getAutoExplainConfiguration();
        this.schemaName =
                AutoExplainDrilldownConstantsUtils.retrieveSchemaNameFromCubeName(manager, this.cubeName);
        this.manager = manager;

        this.summaryRequested = jsonAutoExplainParameters.summary();
        this.isUiPage = jsonAutoExplainParameters.uiPage();
        // Boolean.TRUE.equals turns a null request value into false.
        this.contributionTablesRequested = Boolean.TRUE.equals(jsonAutoExplainParameters.contributionTables());

        this.measureToCompare = jsonAutoExplainParameters.measureToCompare();
        AutoExplainDrilldownConstantsUtils.checkExistingMeasureToCompare(
                cubeDiscovery, this.measureToCompare);
        HierarchiesToExploreUtils.removeInvalidDeclaredHierarchies(cubeDiscovery, autoExplainConfiguration, this.measureToCompare);
        // Needs pivot to be set and the measure and hierarchy checks above to have run.
        this.levelToCompare =
                AutoExplainDrilldownConstantsUtils.getLevelInfo(
                        this.pivot, jsonAutoExplainParameters.levelInformationToCompare());
        this.identifiedMembers = AutoExplainDrilldownConstantsUtils
                .getIdentifiedMember(
                        this.pivot, this.levelToCompare,
                        jsonAutoExplainParameters.identifiedMembersInformation()
                );
        // Uses identifiedMembers, so that field must be set first.
        this.membersToCompare =
                AutoExplainDrilldownConstantsUtils.formatMembers(
                        jsonAutoExplainParameters.membersToCompare(),
                        this.levelToCompare,
                        this.pivot,
                        this.identifiedMembers
                );
        this.initialLocation = this.identifiedMembers.copy();
        // The initial location is the identified members plus the compared members on the compared
        // level.
        this.initialLocation.addLocation(this.levelToCompare.getIdentifier(), this.membersToCompare);

        // Retrieve and freeze the user's cube filters.
        this.originalCubeFilters =
                AutoExplainDrilldownConstantsUtils.computeOriginalCubeFilters(
                        jsonAutoExplainParameters.mdxFilters(),
                        this.manager,
                        this.cubeName,
                        this.levelToCompare,
                        this.membersToCompare,
                        this.initialLocation,
                        widgetContext.cubeFilter());

        // All hierachies that could be explored
        List<HierarchyIdentifier> candidateHierarchiesToExplore =
                HierarchiesToExploreUtils.getHierarchyIdentifiersToExplore(
                        jsonAutoExplainParameters,
                        autoExplainConfiguration,
                        cubeDiscovery,
                        levelToCompare
                );
        // Order matters: the level map needs initialLocation, and the depths need the level map.
        this.levelsMap = createLevelMap(this.pivot, this.initialLocation, candidateHierarchiesToExplore);
        this.hierarchyIdentifierToLevelDepth = computeDepths(this.initialLocation, this.levelToCompare, this.levelsMap);
        // Receives this while construction is still running, so it must stay last. At that point
        // every other field is set, but initialVariation is still 0.0.
        this.initialVariation = AutoExplainDrilldownConstantsUtils.computeVariationForInitialMeasure(this);
    }

    /**
     * Reduces the number of hierachies to be explored: only the candidate hierarchies that still
     * have a level, apart from the all level, not expressed in the given location are kept.
     *
     * @return Correspondance between hierachy identifiers and level info.
     */
    private static Map<HierarchyIdentifier, List<ILevelInfo>> createLevelMap(
            final IActivePivot pivot,
            final Member identifiedMembers,
            final Collection<HierarchyIdentifier> candidateHierarchiesToExplore
    ) {
        // A hierarchy is kept only if it has a level not yet expressed in the location, with the
        // first level skipped when the hierarchy has an all member. For example, with All, Year
        // and Month where Year and Month are both expressed, the hierarchy is dropped.
        Set<HierarchyIdentifier> hierarchiesToExplore =
                candidateHierarchiesToExplore.stream()
                        .filter(hierarchyIdentifier -> {
                            IHierarchy hierarchy =
                                    HierarchiesUtil.getHierarchy(pivot, hierarchyIdentifier);
                            List<ILevelInfo> hierarchyLevels = hierarchy.getLevels();
                            return hierarchyLevels.stream()
                                    .skip(HierarchiesUtil.isAllMember(hierarchy) ? 1 : 0)
                                    .anyMatch(levelInfo -> !identifiedMembers.hasExpressedLevel(levelInfo.getIdentifier()));
                        })
                        .collect(Collectors.toUnmodifiableSet());

        // Entries follow the pivot's hierarchies. Each value is an immutable copy of all levels,
        // including any all level.
        return pivot.getHierarchies().stream()
                .filter(
                        hierarchy -> hierarchiesToExplore.contains(hierarchy.getHierarchyInfo().getIdentifier()))
                .collect(
                        Collectors.toUnmodifiableMap(
                                hierarchy -> hierarchy.getHierarchyInfo().getIdentifier(),
                                hierarchy -> List.copyOf(hierarchy.getLevels())));
    }

    /**
     * Compute the depth of each hierarchy used as input.
     *
     * @param levelMapInput correspondance between the identifier and the levels of the hierarchy
     *
     * @return the depth of each hierarchy
     */
    private static HierarchyIdentifierToLevelDepth computeDepths(
            final Member identifiedMembers,
            final ILevelInfo levelToCompare,
            final Map<HierarchyIdentifier, List<ILevelInfo>> levelMapInput
            ) {
        HierarchyIdentifierToLevelDepth hierarchyIdentifierToLevelDepth =
                new HierarchyIdentifierToLevelDepth();

        levelMapInput.forEach(
                (hierarchyIdentifier, levels) -> {
                    // Folds over the levels in order. Each call receives the previous result, and
                    // the last result becomes the depth; it stays 0 if nothing moves it.
                    int levelOrdinalToStart = 0;
                    for (ILevelInfo levelInfo: levels) {
                        levelOrdinalToStart = AutoExplainDrilldownConstantsUtils.getLevelOrdinalToStart(
                                levelOrdinalToStart,
                                levelInfo,
                                identifiedMembers,
                                levelToCompare,
                                levels);
                    }
                    hierarchyIdentifierToLevelDepth.addHierarchyToLevelMap(
                            hierarchyIdentifier, levelOrdinalToStart);
                });

        return hierarchyIdentifierToLevelDepth;
    }

    /**
     * Defined by hand, so Lombok does not generate this getter. Each call returns a new copy()
     * rather than the stored location.
     */
    public Member getInitialLocation() {
        return this.initialLocation.copy();
    }

    public Set<HierarchyIdentifier> getHierarchiesToExplore() {
        // The key set of an unmodifiable map, so callers cannot change it.
        return this.levelsMap.keySet();
    }
}
