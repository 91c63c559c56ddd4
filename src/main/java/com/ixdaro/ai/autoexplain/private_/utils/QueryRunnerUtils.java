package com.ixdaro.ai.autoexplain.private_.utils;

import com.ixdaro.activepivot.core.impl.api.query.GetAggregatesQuery;
import com.ixdaro.activepivot.core.impl.internal.context.impl.ContextUtils;
import com.ixdaro.activepivot.core.impl.internal.contextvalues.QueriedMdxHierarchies;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellSet;
import com.ixdaro.activepivot.mdx.intf.internal.statement.IAxisName;
import com.ixdaro.ai.autoexplain.avinternal.measures.AutoExplainUserProperties;
import com.ixdaro.ai.autoexplain.private_.constants.drilldown.AutoExplainDrillDownConstants;
import com.ixdaro.ai.autoexplain.private_.measures.MeasureDescriptionUtils;
import com.ixdaro.ai.autoexplain.private_.output.intermediate.Member;
import com.ixdaro.ai.autoexplain.private_.service.utils.LoggerUtils;
import com.ixdaro.ai.postprocessors.private_.contextservice.comparingparameter.ComparingParameterContextValue;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.query.QueryException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.experimental.UtilityClass;

/**
 * Used to run the queries for each pipeline.
 */
@UtilityClass
public class QueryRunnerUtils {

  /**
   * Runs the query for a published measure.
   *
   * @param config the config
   * @param location the location where to run the query
   * @param measure the measure to query
   * @return the result {@link ICellSet}.
   */
  public static ICellSet runPublishedMeasuresQuery(
      AutoExplainDrillDownConstants config, Member location, String measure) {
    // The location is converted again inside the log supplier, so that conversion only runs when
    // debug logging is enabled.
    final IActivePivotVersion pivot = config.getPivot();
    LoggerUtils.LOGGER_AUTOEXPLAIN.atDebug().log(
        () -> "Running published measure query for " + "measure: " + measure + " at location: "
            + pivot.getLocationConverter().convert(location.value(), true));
    final GetAggregatesQuery query = createQuery(pivot, location, List.of(), List.of(measure));
    LoggerUtils.LOGGER_AUTOEXPLAIN.atDebug().log(() -> "Constructed query: " + query);
    // Comparing information comes from the configured initial location, not from the queried
    // location.
    return runQuery(pivot, query,
        config.getWidgetContextValues(), createContextValuesMap(
            location, config.getInitialLocation(), config.getOriginalCubeFilters()));
  }

  /**
   * Runs the query for the contribution measure. Computes the absolute and relative contributions,
   * using the values of the siblings and parents.
   *
   * @param config the config
   * @param queryParameters the location where to run the query
   * @param measure the measure to query
   * @param initialLocation the initial location to be compared to
   * @return the result {@link ICellSet}.
   */
  public static ICellSet runContributionMeasureQuery(
      AutoExplainDrillDownConstants config,
      Member queryParameters,
      String measure,
      Member initialLocation) {
    final IActivePivotVersion pivot = config.getPivot();
    final GetAggregatesQuery query = createContributionMeasuresQuery(measure, pivot,
        config.getAutoExplainConfiguration(), queryParameters);
    // Unlike the other runners, comparing information is built from the given initialLocation
    // rather than from the config's initial location.
    return runQuery(pivot,
        query,
        config.getWidgetContextValues(),
        createContextValuesMap(queryParameters, initialLocation, config.getOriginalCubeFilters()));
  }

  /**
   * Runs the query for the sibling measure.
   *
   * @param config the config
   * @param queryParameters the location where to run the query
   * @param measureToCompare the measure whose sibling value is computed
   * @return the result {@link ICellSet}.
   */
  public static ICellSet runSiblingMeasureQuery(
          AutoExplainDrillDownConstants config,
      Member queryParameters, String measureToCompare) {
    final IActivePivotVersion pivot = config.getPivot();
    final GetAggregatesQuery query = createSiblingMeasureQuery(
        measureToCompare, pivot, config.getAutoExplainConfiguration(), queryParameters);
    return runQuery(pivot,
        query,
        config.getWidgetContextValues(),
        createContextValuesMap(
            queryParameters,
            config.getInitialLocation(),
            config.getOriginalCubeFilters()));
  }

  /**
   * Adds the extra measure definitions to the query and requests the named measures at the single
   * location converted from the member's coordinates.
   */
  private static GetAggregatesQuery createQuery(
      final IActivePivotVersion pivot,
      final Member location,
      List<IMeasureMemberDescription> extraMeasures,
      List<String> measuresToRequest) {
    final ILocation nonTotalLocation = pivot.getLocationConverter().convert(location.value(), true);
    return GetAggregatesQuery.builder()
        .locations(List.of(nonTotalLocation))
        .additionalMeasures(extraMeasures)
        .measureSelections(measuresToRequest)
        .build();
  }


  /**
   * Runs a query to get the leaf count for various measures.
   *
   * @param pivot                    the pivot to query
   * @param originalCubeFilter       a cube filter for the query
   * @param widgetContextValues      user provided context values
   * @param queryParameters          the location where to query the leaves
   * @param measuresToDescribeLeaves the measures describing the leaves
   * @return the result {@link ICellSet}.
   */
    public static ICellSet runLeafCountQuery(
      IActivePivotVersion pivot,
      ICubeFilter originalCubeFilter,
      List<IContextValue> widgetContextValues,
      Member queryParameters,
      List<IMeasureMemberDescription> measuresToDescribeLeaves) {
    // Each leaf measure definition is both added to the query and requested by its own name. Only
    // the cube filter is set as an analysis value, so no comparing information or queried
    // hierarchies apply. Map.of throws NullPointerException if originalCubeFilter is null.
    return runQuery(pivot, createQuery(pivot,
                queryParameters, measuresToDescribeLeaves,
                measuresToDescribeLeaves.stream().map(IMeasureMemberDescription::getName).toList()),
            widgetContextValues,
            Map.of(ICubeFilter.class, originalCubeFilter));
  }

  /**
   * Runs a query on the cube with the given context values, restoring the previous user context
   * afterwards.
   *
   * @param pivot the pivot to query.
   * @param query the query to run.
   * @param widgetContextValues user-defined context values.
   * @param analysisContextValues context values needed to compute autoexplain analysis metrics.
   * @return a {@link ICellSet} object.
   */
  public static ICellSet runQuery(
      IActivePivotVersion pivot,
      GetAggregatesQuery query,
      List<IContextValue> widgetContextValues,
      Map<Class<? extends IContextValue>, IContextValue> analysisContextValues) {
    // The user context is snapshotted before any value is set and restored in the finally block.
    // This keeps the analysis and widget values from leaking into later queries on the same
    // context, even when the query fails.
    final IContext ctx = pivot.getContext();
    final IContextSnapshot previousSnapshot = ContextUtils.snapshotUserContext(ctx);
    try {
      prepareContext(ctx, widgetContextValues, analysisContextValues);
      LoggerUtils.LOGGER_AUTOEXPLAIN.atDebug().log(() -> "Running query: " + query);
      return pivot.execute(query);
    } catch (QueryException e) {
      throw new IxdaRoRuntimeException(e);
    } finally {
      ctx.restore(previousSnapshot);
    }
  }


  private static void prepareContext(IContext ctx,
      List<IContextValue> widgetContextValues,
      Map<Class<? extends IContextValue>, IContextValue> analysisContextValues) {
    // Analysis values are set before the widget values. Decoded widget values have the cube filter
    // and comparing parameter removed, so they do not replace those two analysis values.
    addContextValues(ctx, analysisContextValues);
    ContextUtils.applyContextValues(ctx, widgetContextValues, true);
  }

  
  /**
   * The sibling and parent definitions are added but not requested. Only the relative and absolute
   * contribution measures appear in the cell set.
   */
  private static GetAggregatesQuery createContributionMeasuresQuery(String measureToCompare,
                                                                    IActivePivotVersion pivot,
                                                                    AutoExplainUserProperties.AutoExplainConfiguration cubeConfig,
                                                                    Member queryParameters) {
    final String cubeName = pivot.getId();
    return createQuery(pivot,
        queryParameters,
        List.of(
            MeasureDescriptionUtils.getSiblingDescription(cubeName, cubeConfig, measureToCompare),
            MeasureDescriptionUtils.getParentDescription(cubeName, cubeConfig, measureToCompare),
            MeasureDescriptionUtils.getRelativeContributionDescription(cubeName, cubeConfig, measureToCompare),
            MeasureDescriptionUtils.getAbsoluteContributionDescription(cubeName, cubeConfig)),
        List.of(MeasureNameUtils.getRelativeContributionMeasureName(cubeName, cubeConfig),
            MeasureNameUtils.getAbsoluteContributionMeasureName(cubeName, cubeConfig)));
  }
  
  /**
   * The description is built for measureToCompare, but it is requested under the sibling name,
   * which depends only on the cube and its configuration.
   */
  private static GetAggregatesQuery createSiblingMeasureQuery(String measureToCompare,
                                                              IActivePivotVersion pivot,
                                                              AutoExplainUserProperties.AutoExplainConfiguration cubeConfig,
                                                              Member queryParameters) {
    final String cubeName = pivot.getId();
    final IMeasureMemberDescription siblingMeasureDescription =
        MeasureDescriptionUtils.getSiblingDescription(cubeName, cubeConfig, measureToCompare);
    final String nameSiblingMeasure = MeasureNameUtils.getSiblingMeasureName(cubeName, cubeConfig);
    return createQuery(pivot, queryParameters, List.of(siblingMeasureDescription), List.of(
                nameSiblingMeasure));
  }

  /**
   * Creates a map of context values necessary for running the query.
   *
   * @param queryParameters the location where to run the query
   * @param initialLocation from where we start drilling down and hence computing benefit
   *                        of drill down, relative to this initial location
   * @param cubeFilter      cube filter to be applied for this query specifically
   * @return a map of class name of context values and instance of context values
   */
  public static Map<Class<? extends IContextValue>, IContextValue> createContextValuesMap(
      Member queryParameters, Member initialLocation, ICubeFilter cubeFilter) {
    // The comparing information is used to query specifically along the hierarchies of the initial location.
    final Map<LevelIdentifier, List<Object>> comparingInformation = new LinkedHashMap<>();
    // To ensure that the breakdown hierarchy of the queried location will be included into the query,
    // as specified by the QueriedMdxHierarchies context value.
    final List<HierarchyIdentifier> hierarchyIdentifiers = new ArrayList<>();
    // The level whose members are compared.
    LevelIdentifier levelToCompare = null;
    // Preparing comparing information.
    for (Map.Entry<LevelIdentifier, Object> entry :
        initialLocation.coordinates()) {
      // A list-valued coordinate marks the level whose members are compared. If several
      // coordinates are lists, the last one in iteration order wins.
      final LevelIdentifier levelIdentifier = entry.getKey();
      final Object members = entry.getValue();
      if (members instanceof List<?> listMembers) {
        // If members is already a list, add it directly to the comparingInformation map.
        comparingInformation.put(levelIdentifier, new ArrayList<>(listMembers));
        // The list is copied, so later changes to the member's coordinates do not affect the
        // context value.
        levelToCompare = levelIdentifier;
      } else {
        // If members is not a list, create a immutable list with a single member.
        comparingInformation.put(levelIdentifier, List.of(members));
      }
    }

    // When the queried location does not express the compared level, its hierarchy is still
    // queried, so the comparison can be made along it. It is added before the queried levels'
    // hierarchies.
    if (levelToCompare != null && !queryParameters.hasExpressedLevel(levelToCompare)) {
      // If the query parameters do not contain the level to compare,
      // we add the hierarchy of this level to the hierarchyIdentifiers list.
      hierarchyIdentifiers.add(levelToCompare.getHierarchy());
    }

    queryParameters.levels()
        .forEach(level -> hierarchyIdentifiers.add(level.getHierarchy()));

    // Every hierarchy is placed on the SECTIONS axis. Map.of rejects null values, so cubeFilter
    // must be non-null here.
    return Map.of(
        // Specifying which hierarchies are queried.
        QueriedMdxHierarchies.class,
        new QueriedMdxHierarchies(
            Map.of(IAxisName.SECTIONS.getIndex(), hierarchyIdentifiers)),
        // For retrieving the necessary initial location coordinates.
        ComparingParameterContextValue.class, new ComparingParameterContextValue(comparingInformation),
        // The original cube filter.
        ICubeFilter.class, cubeFilter);
  }

  /**
   * Adds the context values to the context.
   *
   * @param ctx The context to add the values to
   * @param contextValues The context values to add
   */
  public static <T extends IContextValue> void addContextValues(
      IContext ctx, Map<Class<? extends IContextValue>, IContextValue> contextValues) {
    // Each value is set under its map key, so an entry replaces any value the context already
    // holds for that class.
    contextValues.forEach(ctx::set);
  }
}
