/*
 * Runs one AutoExplain analysis and builds its inputs. The orchestrator calls the methods in a
 * fixed order: initializeAutoExplainDrillDownConstants from the REST parameters, then
 * initializeAutoExplainParameters, which reads the configuration held by those constants, then the
 * two log methods, and finally run. run wraps doRun in an observed call tagged with cube name and
 * measure. doRun seeds a fresh OutputsAutoExplain with the starting member, hands it to a
 * RecursiveAnalysis, and copies depth and event counts onto the current span. The service keeps no
 * per-request state beyond its two injected dependencies.
 */
package com.ixdaro.ai.autoexplain.private_.service.impl;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.ai.autoexplain.avinternal.measures.AutoExplainUserProperties;
import com.ixdaro.ai.autoexplain.private_.constants.drilldown.AutoExplainDrillDownConstants;
import com.ixdaro.ai.autoexplain.private_.constants.parameters.AutoExplainParameters;
import com.ixdaro.ai.autoexplain.private_.observability.AutoExplainSpanConstants;
import com.ixdaro.ai.autoexplain.private_.output.OutputsAutoExplain;
import com.ixdaro.ai.autoexplain.private_.output.intermediate.Member;
import com.ixdaro.ai.autoexplain.private_.output.intermediate.Variations;
import com.ixdaro.ai.autoexplain.private_.rest.JsonAutoExplainParameters;
import com.ixdaro.ai.autoexplain.private_.service.HierarchyIdentifierToLevelDepth;
import com.ixdaro.ai.autoexplain.private_.service.RecursiveAnalysis;
import com.ixdaro.ai.autoexplain.private_.service.utils.LoggerUtils;
import com.ixdaro.ai.common.private_.observability.AiSpanConstants;
import com.ixdaro.tech.core.api.query.QueryException;
import com.ixdaro.tech.core.internal.observability.Observability;

import io.opentelemetry.api.trace.Span;

import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** Service responsible for executing AutoExplain analysis. */
@Service
@RequiredArgsConstructor
public class AutoExplainService {

  /**
   * Both dependencies are used only to build the drilldown constants; the analysis itself reads
   * everything from those constants and the parameters.
   */
  private final IActivePivotManager manager;
  private final AutoExplainUserProperties autoExplainUserProperties;

  /**
   * Initializes the configuration for executing autoexplain drill-down query.
   *
   * @param jsonAutoExplainParameters int REST parameters
   */
  public AutoExplainDrillDownConstants initializeAutoExplainDrillDownConstants(
      JsonAutoExplainParameters jsonAutoExplainParameters) {
    // A new constants object is built per request from the REST input, the pivot manager and the
    // user properties, and the orchestrator passes it to every later step of that request.
    return new AutoExplainDrillDownConstants(
        jsonAutoExplainParameters, this.manager, this.autoExplainUserProperties);
  }

  /**
   * Needs the constants first: the parameters combine the same REST input with the configuration
   * that the constants resolved, so initializeAutoExplainDrillDownConstants must run before this.
   */
  public AutoExplainParameters initializeAutoExplainParameters(
      JsonAutoExplainParameters jsonAutoExplainParameters,
      AutoExplainDrillDownConstants autoExplainDrillDownConstants) {
    return new AutoExplainParameters(
        jsonAutoExplainParameters, autoExplainDrillDownConstants.getAutoExplainConfiguration());
  }

  /**
   * Executes the AutoExplain analysis for the given drilldown constants and parameters.
   *
   * <p>This method wraps the analysis within an observability span and collects several metrics
   * (event count, maximum depth reached) which are attached to the current OpenTelemetry span.
   *
   * @return the computed outputs of the AutoExplain analysis.
   * @throws QueryException if something goes wrong during the execution of the AutoExplain query.
   */
  public OutputsAutoExplain run(
      AutoExplainDrillDownConstants autoExplainDrillDownConstants,
      AutoExplainParameters autoExplainParameters)
      throws QueryException {
    // Runs doRun inside the observed call named ai.autoexplain.analysis, with the cube name and
    // measure as attributes; a QueryException from the analysis reaches the caller, as the
    // signature declares.
    return Observability.observed("ai.autoexplain.analysis")
        .attr(AiSpanConstants.ATTR_CUBE_NAME, autoExplainDrillDownConstants.getCubeName())
        .attr(
            AutoExplainSpanConstants.ATTR_AUTOEXPLAIN_MEASURE,
            autoExplainDrillDownConstants.getMeasureToCompare())
        .call(() -> doRun(autoExplainDrillDownConstants, autoExplainParameters));
  }

  private OutputsAutoExplain doRun(
      AutoExplainDrillDownConstants autoExplainDrillDownConstants,
      AutoExplainParameters autoExplainParameters)
      throws QueryException {
    // Set before the analysis starts, so the configured maximum depth is on the span even when
    // perform throws; the int is widened to long for the span attribute.
    Span.current()
        .setAttribute(
            AutoExplainSpanConstants.ATTR_AUTOEXPLAIN_MAX_DEPTH,
            (long) autoExplainParameters.getMaxDepth());

    // Each run gets its own outputs object, which the analysis fills and the caller later turns
    // into tables, summary and dashboard; recordStart is called before any member is added.
    final OutputsAutoExplain outputsAutoExplain = new OutputsAutoExplain();
    outputsAutoExplain.getEventRecorder().recordStart();

    final Member initialLocation = autoExplainDrillDownConstants.getInitialLocation();

    final double initialVariation = autoExplainDrillDownConstants.getInitialVariation();
    // The starting member is recorded first, with the whole initial variation and 100.0 in the two
    // other slots, so it is in the outputs before any member found by the recursion.
    final Variations initialVariations = new Variations(initialVariation, 100.0, 100.0);

    outputsAutoExplain.addMemberVariation(
        initialLocation, initialVariations);

    // Taken from the constants and handed to the analysis along with the configuration, the
    // starting member, the shared outputs and the initial variation.
    final HierarchyIdentifierToLevelDepth hierarchyIdentifierToLevelDepth =
        autoExplainDrillDownConstants.getHierarchyIdentifierToLevelDepth();

    // Perform the explanation algorithm
    final RecursiveAnalysis recursiveAnalysis =
        new RecursiveAnalysis(
            autoExplainDrillDownConstants.getAutoExplainConfiguration(),
            0,
            hierarchyIdentifierToLevelDepth,
            initialLocation,
            outputsAutoExplain,
            autoExplainDrillDownConstants,
            autoExplainParameters,initialVariation);
    // The results are read back from outputsAutoExplain, the object passed into the analysis,
    // rather than from this call.
    recursiveAnalysis.perform();

    // Read only after perform returns, so both counts describe the finished analysis and are not
    // set on the span when perform throws.
    Span.current()
        .setAttribute(
            AutoExplainSpanConstants.ATTR_AUTOEXPLAIN_EVENT_COUNT,
            (long) outputsAutoExplain.getEventRecorder().getEventCount())
        .setAttribute(
            AutoExplainSpanConstants.ATTR_AUTOEXPLAIN_MAX_DEPTH_REACHED,
            (long) outputsAutoExplain.getMaxDepthReached());
    return outputsAutoExplain;
  }

  /** Logs the auto-explain drilldown constants for debugging purposes. */
  public void logAutoExplainConstants(
      AutoExplainDrillDownConstants autoExplainDrillDownConstants) {
    // Logged at info through a supplier, so the long message is built only when the logger emits
    // it; each constant gets its own labelled line.
    LoggerUtils.LOGGER_AUTOEXPLAIN
        .atInfo()
        .log(
            () ->
                "Auto-explain drilldown constants: \n" +
                "Cube name: " +
                autoExplainDrillDownConstants.getCubeName() +
                    "\n" +
                    "Measure to compare: " +
                autoExplainDrillDownConstants.getMeasureToCompare() +
                    "\n" +
                    "Level to compare: " +
                autoExplainDrillDownConstants.getLevelToCompare() +
                    "\n" +
                    "Members to compare: " +
                autoExplainDrillDownConstants.getMembersToCompare() +
                    "\n" +
                    "Hierarchies to explore: " +
                autoExplainDrillDownConstants.getHierarchiesToExplore() +
                    "\n" +
                    "Identified members: " +
                autoExplainDrillDownConstants.getIdentifiedMembers() +
                    "\n" +
                    "Initial variation: " +
                autoExplainDrillDownConstants.getInitialVariation() +
                    "\n" +
                    "Auto-Explain config: " +
                autoExplainDrillDownConstants.getAutoExplainConfiguration() +
                    "\n" +
                    "Original cube filters: " +
                autoExplainDrillDownConstants.getOriginalCubeFilters() +
                    "\n" +
                    "Widget context values, applied to every query of the analysis: " +
                optionsDescription(autoExplainDrillDownConstants.getWidgetContextValues()));
  }

  /**
   * Describes the widget context values of the analysis, one per line, each under the simple name
   * of its context interface.
   */
  private static String optionsDescription(List<IContextValue> widgetContextValues) {
    // An empty list gives a short phrase instead of a blank after the label.
    if (widgetContextValues.isEmpty()) {
      return "none sent with the request";
    }
    // A leading newline puts the first value under its label, then one line per value as interface
    // simple name, colon and the value's text; for example, two values give "\nA: x\nB: y".
    return "\n"
        + widgetContextValues.stream()
            .map(
                contextValue ->
                    contextValue.getContextInterface().getSimpleName() + ": " + contextValue)
            .collect(Collectors.joining("\n"));
  }

  /** Logs the auto-explain parameters for debugging purposes. */
  public void logAutoExplainParameters(AutoExplainParameters autoExplainParameters) {
    // Same supplier pattern as the constants log; the seven values come only from the parameters,
    // so this can run once initializeAutoExplainParameters has returned.
    LoggerUtils.LOGGER_AUTOEXPLAIN
        .atInfo()
        .log(
            () ->
                "Auto-explain parameters: \n" +
                "Max depth: " +
                autoExplainParameters.getMaxDepth() +
                    "\n" +
                    "Min variation threshold: " +
                autoExplainParameters.getMinVariationThreshold() +
                    "\n" +
                    "Max entropy: " +
                autoExplainParameters.getMaxEntropy() +
                    "\n" +
                    "Min percentage relative contribution: " +
                autoExplainParameters.getMinPercentageRelativeContribution() +
                    "\n" +
                    "Min percentage absolute contribution: " +
                autoExplainParameters.getMinPercentageAbsoluteContribution() +
                    "\n" +
                    "Max distinct hierarchies: " +
                autoExplainParameters.getMaxDistinctHierarchies() +
                    "\n" +
                    "Include opposite contributors: " +
                autoExplainParameters.isIncludeOppositeContributors());
  }
}
