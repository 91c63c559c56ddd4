package com.ixdaro.ai.autoexplain.private_.service.impl;

import com.ixdaro.ai.autoexplain.private_.constants.drilldown.AutoExplainDrillDownConstants;
import com.ixdaro.ai.autoexplain.private_.output.OutputUtils;
import com.ixdaro.ai.autoexplain.private_.output.OutputsAutoExplain;
import com.ixdaro.ai.autoexplain.private_.output.intermediate.AutoExplainPageState;
import com.ixdaro.ai.autoexplain.private_.service.utils.LoggerUtils;
import com.ixdaro.ai.common.private_.properties.DisclaimerProperties;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Service responsible for building the response of the AutoExplain process. Handles AI summary
 * generation and contribution table creation.
 */
@Service
@RequiredArgsConstructor
public class AutoExplainResponseBuilderService {

  private final SummaryService summaryService;

  /**
   * Formats the AI-generated summary by replacing specific markdown code block formatting, if the
   * model wraps the response in a ` ```markdown ` block.
   */
  private String formatSummary(String summary) {
    // Strips an opening "```markdown" fence (11 characters), trailing whitespace, and a closing
    // "```" fence when present. Example: "```markdown\nHi\n```" becomes "\nHi\n", keeping the
    // surrounding newlines.
    if (summary.startsWith("```markdown")) {
      String trimmed = summary.stripTrailing();
      int end =
          trimmed.length() >= 14 && trimmed.endsWith("```")
              ? trimmed.length() - 3
              : trimmed.length();
      return trimmed.substring(11, end);
    }
    return summary;
  }

  /**
   * Generates an AI summary for the AutoExplain analysis. Uses the chat service to summarize
   * drill-down results and contribution tables.
   */
  public String createAiSummary(
      AutoExplainDrillDownConstants autoExplainDrillDownConstants,
      String drilldownExplanation,
      String contributionTables) {
    // Stays empty when no summary is requested. The orchestrator relies on this to fall back to
    // the raw explanation.
    String aiSummary = "";

    // Both inputs are logged in full at debug level, and they can be long.
    LoggerUtils.LOGGER_AUTOEXPLAIN.debug(drilldownExplanation);
    LoggerUtils.LOGGER_AUTOEXPLAIN.debug(contributionTables);

    // Even without a chat model this returns a non-empty notice, so a non-empty summary does not
    // prove it is AI-generated.
    if (autoExplainDrillDownConstants.isSummaryRequested()) {
      aiSummary =
          formatSummary(
              this.summaryService.getResponseFromCustomOptions(
                  drilldownExplanation,
                  contributionTables,
                  autoExplainDrillDownConstants.getCubeName()));
    }
    return aiSummary;
  }

  /**
   * Generates contribution tables from the AutoExplain analysis outputs. This provides a detailed
   * view of how each dimension member contributed to the measure variation.
   */
  public String createContributionTables(
      AutoExplainDrillDownConstants autoExplainDrillDownConstants,
      OutputsAutoExplain outputsAutoExplain) {
    final StringBuilder contributionTables = new StringBuilder();
    final List<String> pivotTablesFinalMembers = OutputUtils.displayResults(autoExplainDrillDownConstants, outputsAutoExplain);
    // The header is always written, so the result is never empty, even when there are no tables.
    contributionTables.append("Contribution of the final Members: \n");
    int i = 1;
    for (String table: pivotTablesFinalMembers) {
      // Both branches number the tables the same way: a single table gets "Root Cause 1", and
      // several get 1 to n in list order.
      if (pivotTablesFinalMembers.size() > 1) {
        contributionTables.append("Root Cause ").append(i).append(" \n");
        i++;
      } else {
        contributionTables.append("Root Cause 1 \n");
      }
      contributionTables.append(table);
    }
    return contributionTables.toString();
  }

  /**
   * Builds the final AutoExplain dashboard. A non-empty summary is added to the page, and the
   * disclaimer is included only when <em>this</em> analysis was actually AI-generated ({@code
   * aiGenerated}).
   */
  public Map<String, Object> createFinalDashboard(
      AutoExplainDrillDownConstants autoExplainDrillDownConstants,
      OutputsAutoExplain outputsAutoExplain,
      String aiSummary,
      boolean aiGenerated,
      DisclaimerProperties disclaimerProperties) {

    final AutoExplainPageState autoExplainPageState =
        OutputUtils.getAutoExplainPage(autoExplainDrillDownConstants, outputsAutoExplain);
    // Copied, so adding the summary and disclaimer never writes into the page state's own map.
    final Map<String, Object> autoExplainPageStateMap =
        new HashMap<>(autoExplainPageState.getMap());
    // A null or empty summary adds neither key. The disclaimer can only appear alongside a
    // summary.
    if (aiSummary != null && !aiSummary.isEmpty()) {
      autoExplainPageStateMap.put("summary", aiSummary);
      if (aiGenerated) {
        autoExplainPageStateMap.put("disclaimer", disclaimerProperties.getDisclaimer());
      }
    }
    return autoExplainPageStateMap;
  }

  /** Whether the summary produced by this service is actually AI-generated. */
  public boolean isSummaryAiGenerated() {
    // This checks for a chat model again at call time, separately from the lookup made when the
    // summary was generated.
    return summaryService.isSummaryAiGenerated();
  }
}
