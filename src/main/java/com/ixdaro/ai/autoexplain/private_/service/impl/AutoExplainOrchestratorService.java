package com.ixdaro.ai.autoexplain.private_.service.impl;

import com.ixdaro.ai.autoexplain.private_.constants.drilldown.AutoExplainDrillDownConstants;
import com.ixdaro.ai.autoexplain.private_.constants.parameters.AutoExplainParameters;
import com.ixdaro.ai.autoexplain.private_.observability.AutoExplainSpanConstants;
import com.ixdaro.ai.autoexplain.private_.output.OutputsAutoExplain;
import com.ixdaro.ai.autoexplain.private_.rest.JsonAutoExplainParameters;
import com.ixdaro.ai.autoexplain.private_.results.AutoExplainResultStore;
import com.ixdaro.ai.autoexplain.private_.service.AutoExplainProcessResult;
import com.ixdaro.ai.autoexplain.private_.service.utils.LoggerUtils;
import com.ixdaro.ai.autoexplain.private_.service.utils.PermissionUtils;
import com.ixdaro.ai.common.private_.properties.DisclaimerProperties;
import com.ixdaro.tech.core.api.query.QueryException;

import io.opentelemetry.api.trace.Span;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

/**
 * Service responsible for orchestrating the overall AutoExplain process. Delegates to specialized
 * services for specific tasks.
 */
@Service
@RequiredArgsConstructor
public class AutoExplainOrchestratorService {

  private final AutoExplainService autoExplainService;
  private final AutoExplainResponseBuilderService responseBuilderService;
  private final DisclaimerProperties disclaimerProperties;
  private final AutoExplainResultStore autoExplainResultStore;

  /**
   * Performs the AutoExplain process. Initializes the necessary parameters, runs the analysis, and
   * creates contribution tables and AI summary.
   *
   * <p>When the request opened a UI page ({@link AutoExplainDrillDownConstants#isUiPage()}), the
   * dashboard of the analysis is built and returned. Otherwise the text answer is returned: the AI
   * summary, followed by the contribution tables when they were requested.
   *
   * <p>In both cases the dashboard is stored in the AutoExplain result store for a later page, under
   * the returned result key. The store needs the requester's identity: without one the analysis is
   * not stored and the result key is {@code null}.
   *
   * @param jsonAutoExplainParameters int REST parameters
   * @return the result key of the stored analysis, with either the dashboard or the text answer
   * @throws QueryException if something goes wrong during the execution of the AutoExplain query
   */
  public AutoExplainProcessResult process(JsonAutoExplainParameters jsonAutoExplainParameters)
      throws QueryException {
    // Built first: the parameters below are derived from the configuration these constants carry,
    // and the span and log steps read them too.
    AutoExplainDrillDownConstants autoExplainDrillDownConstants =
        autoExplainService.initializeAutoExplainDrillDownConstants(jsonAutoExplainParameters);
    // Set before the analysis runs, so the span carries the request's drilldown settings even when
    // the run throws.
    decorateSpanWithDrillDownConstants(autoExplainDrillDownConstants);
    autoExplainService.logAutoExplainConstants(autoExplainDrillDownConstants);

    // Needs the constants above, because it takes its configuration from
    // autoExplainDrillDownConstants.
    AutoExplainParameters autoExplainParameters =
        autoExplainService.initializeAutoExplainParameters(
            jsonAutoExplainParameters, autoExplainDrillDownConstants);
    autoExplainService.logAutoExplainParameters(autoExplainParameters);

    // Identity of whoever requested the analysis: stored analyses are keyed by access permission.
    // No identity ⇒ nothing may be stored.
    @Nullable final Set<String> permissions = PermissionUtils.currentUserPermissions().orElse(null);

    // A QueryException thrown here ends the whole request: nothing is stored and no answer or
    // dashboard is returned.
    final OutputsAutoExplain outputsAutoExplain =
        autoExplainService.run(autoExplainDrillDownConstants, autoExplainParameters);

    final String drilldownExplanation = outputsAutoExplain.getDrilldownExplanation().toString();
    // Always built, even when not requested: the AI summary prompt reads them and the text
    // fallback below may return them.
    final String contributionTables =
        responseBuilderService.createContributionTables(
            autoExplainDrillDownConstants, outputsAutoExplain);
    // Returns an empty string when no summary was requested.
    final String aiSummary =
        responseBuilderService.createAiSummary(
            autoExplainDrillDownConstants, drilldownExplanation, contributionTables);

    // Part of the dashboard (its disclaimer): whether the summary came from a chat model.
    final boolean aiGenerated = responseBuilderService.isSummaryAiGenerated();

    // Only this branch builds the dashboard eagerly, because it is returned even when it cannot be
    // stored.
    if (autoExplainDrillDownConstants.isUiPage()) {
      // An interactive page exists: its dashboard is built now, stored for a later page and
      // returned.
      final Map<String, Object> autoExplainDashboard =
          buildDashboard(
              autoExplainDrillDownConstants, outputsAutoExplain, aiSummary, aiGenerated);
      // The supplier only hands over the map built above, so a missing identity costs no extra
      // work here.
      final String resultKey =
          storeForALaterPage(
              jsonAutoExplainParameters, permissions, () -> autoExplainDashboard);
      // The unmodifiable view wraps the same map given to the store; it does not copy it.
      return new AutoExplainProcessResult(
          resultKey, Collections.unmodifiableMap(autoExplainDashboard));
    }

    // No page: the answer is the summary, plus the contribution tables when requested. When it is
    // empty, fall back to the raw drilldown explanation and contribution tables as-is.
    final StringBuilder answer = new StringBuilder();
    // Empty when no summary was requested, or when the chat call yielded no text.
    answer.append(aiSummary);
    if (autoExplainDrillDownConstants.isContributionTablesRequested()) {
      answer.append(contributionTables);
    }
    // Example: with neither a summary nor tables requested, answer stays empty, so the raw
    // drilldown explanation followed by the tables is returned. If tables were requested but the
    // summary is empty, only the tables are returned, with no drilldown explanation.
    final String textAnswer =
        answer.isEmpty() ? drilldownExplanation + contributionTables : answer.toString();
    // The dashboard is built lazily here, only when an identity exists. Any failure while building
    // or storing it leaves textAnswer unchanged.
    return new AutoExplainProcessResult(
        storeForALaterPage(
            jsonAutoExplainParameters,
            permissions,
            () ->
                buildDashboard(
                    autoExplainDrillDownConstants, outputsAutoExplain, aiSummary, aiGenerated)),
        textAnswer);
  }

  /** Builds the final dashboard of one analysis. */
  private Map<String, Object> buildDashboard(
      AutoExplainDrillDownConstants autoExplainDrillDownConstants,
      OutputsAutoExplain outputsAutoExplain,
      String aiSummary,
      boolean aiGenerated) {
    // The disclaimer text is passed every time, but the builder only puts it on the page when
    // aiGenerated is true and the summary is non-empty.
    return responseBuilderService.createFinalDashboard(
        autoExplainDrillDownConstants, outputsAutoExplain, aiSummary, aiGenerated, disclaimerProperties);
  }

  /**
   * Stores the analysis for a later page fetch and returns the key to hand back to the UI.
   *
   * <p>A page is only a best-effort convenience, so a store that fails must not take the chat
   * answer down with it: the summary was already produced and stays valid.
   *
   * @param autoExplainPageSupplier builds the dashboard <strong>only when it will be stored</strong>
   * @return the key of the stored analysis, or {@code null} when nothing was stored
   */
  private @Nullable String storeForALaterPage(
      JsonAutoExplainParameters jsonAutoExplainParameters,
      @Nullable Set<String> permissions,
      Supplier<Map<String, Object>> autoExplainPageSupplier) {
    // Without an identity the supplier is never called, so no dashboard is built just to be
    // discarded.
    if (permissions == null) {
      return null;
    }
    // get() runs inside the try, so a RuntimeException from building the dashboard is caught and
    // logged like a failed store.
    try {
      return autoExplainResultStore.store(
          jsonAutoExplainParameters, permissions, autoExplainPageSupplier.get());
    } catch (RuntimeException e) {
      // The exception is logged together with the cube name, and the caller still gets its answer
      // with a null key.
      LoggerUtils.LOGGER_AUTOEXPLAIN
          .atWarn()
          .log(
              "Could not store the Auto-Explain analysis of cube "
                  + jsonAutoExplainParameters.cubeName()
                  + "; its answer is served as usual, but its interactive page cannot be built later.",
              e);
      return null;
    }
  }

  /** Copies the drilldown configuration onto the current span. */
  private static void decorateSpanWithDrillDownConstants(
      AutoExplainDrillDownConstants autoExplainDrillDownConstants) {
    // Span.current() gives a no-op span when none is active, so these attributes are then dropped
    // silently.
    final Span span = Span.current();
    span.setAttribute(
        AutoExplainSpanConstants.ATTR_AUTOEXPLAIN_SUMMARY_REQUESTED,
        autoExplainDrillDownConstants.isSummaryRequested());
    span.setAttribute(
        AutoExplainSpanConstants.ATTR_AUTOEXPLAIN_MEASURE,
        autoExplainDrillDownConstants.getMeasureToCompare());
    // Collections and objects are passed through String.valueOf, because span attributes only take
    // strings and primitives. A null value becomes the text "null".
    span.setAttribute(
        AutoExplainSpanConstants.ATTR_AUTOEXPLAIN_LEVEL_TO_COMPARE,
        String.valueOf(autoExplainDrillDownConstants.getLevelToCompare()));
    span.setAttribute(
        AutoExplainSpanConstants.ATTR_AUTOEXPLAIN_MEMBERS_TO_COMPARE,
        String.valueOf(autoExplainDrillDownConstants.getMembersToCompare()));
    span.setAttribute(
        AutoExplainSpanConstants.ATTR_AUTOEXPLAIN_HIERARCHIES_TO_EXPLORE,
        String.valueOf(autoExplainDrillDownConstants.getHierarchiesToExplore()));
    span.setAttribute(
        AutoExplainSpanConstants.ATTR_AUTOEXPLAIN_INITIAL_VARIATION,
        autoExplainDrillDownConstants.getInitialVariation());
    span.setAttribute(
        AutoExplainSpanConstants.ATTR_AUTOEXPLAIN_IDENTIFIED_MEMBERS,
        String.valueOf(autoExplainDrillDownConstants.getIdentifiedMembers()));
    span.setAttribute(
        AutoExplainSpanConstants.ATTR_AUTOEXPLAIN_ORIGINAL_CUBE_FILTERS,
        String.valueOf(autoExplainDrillDownConstants.getOriginalCubeFilters()));
  }
}
