/*
 * Produces the written summary of an AutoExplain analysis through a Spring AI ChatClient, and
 * reports whether such a client is available. getResponseFromCustomOptions resolves the builder on
 * each call; without one it returns a fixed notice, otherwise generateSummary builds the prompt,
 * calls the model and turns any missing response into an empty string. isSummaryAiGenerated
 * repeats the same availability check, and the dashboard uses it to decide on the disclaimer.
 */
package com.ixdaro.ai.autoexplain.private_.service.impl;

import com.ixdaro.ai.autoexplain.private_.service.utils.LoggerUtils;
import com.ixdaro.ai.common.private_.observability.AiMetricConstants;
import com.ixdaro.ai.common.private_.observability.AiSpanConstants;
import com.ixdaro.tech.core.internal.observability.Observability;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.springframework.ai.chat.client.AdvisorParams;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.chat.model.Generation;
import org.springframework.ai.chat.prompt.ChatOptions;
import org.springframework.ai.chat.prompt.DefaultChatOptionsBuilder;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;

@RequiredArgsConstructor
@Service
public class SummaryService {

  /**
   * The provider lets the service start without any chat builder bean and moves the lookup to each
   * call.
   */
  private final ObjectProvider<ChatClient.@NonNull Builder> chatClientBuilderProvider;

  /**
   * Asks the chat model for a summary of the drilldown exploration. Returns a notice instead when
   * no chat model is configured.
   */
  public String getResponseFromCustomOptions(
      String drilldownExplanation, String contributionTables, String cubeName) {
    // Null becomes an empty name, so the span attribute, the metric tag and the prompt never get
    // null; String.format would otherwise write the word null into the prompt.
    String effectiveCubeName = cubeName != null ? cubeName : "";

    final ChatClient.Builder chatClientBuilder = chatClientBuilderProvider.getIfAvailable();
    // With no builder, the notice is returned as the summary. It is not empty, so the dashboard
    // still shows it, while isSummaryAiGenerated returns false and no disclaimer is added.
    if (chatClientBuilder == null) {
      LoggerUtils.LOGGER_AUTOEXPLAIN.warn(
          "No ChatModel configured. AutoExplain summary generation is disabled.");
      return "Summary generation is not available (no AI provider configured)";
    }

    // Only the model call is observed, with a duration tagged by cube name; the no-model path
    // above is not measured.
    return Observability.observed("ai.autoexplain.summary")
        .attr(AiSpanConstants.ATTR_CUBE_NAME, effectiveCubeName)
        .duration()
        .tag(AiMetricConstants.TAG_KEY_CUBE_NAME, effectiveCubeName)
        .call(
            () ->
                generateSummary(
                    chatClientBuilder, drilldownExplanation, contributionTables, effectiveCubeName));
  }

  private static String generateSummary(
      ChatClient.Builder chatClientBuilder,
      String drilldownExplanation,
      String contributionTables,
      String effectiveCubeName) {
    final ChatOptions.Builder<?> chatOptionsBuilder = new DefaultChatOptionsBuilder<>();

    // The three placeholders take, in order, the cube name, the drilldown explanation and the
    // contribution tables, so both analysis texts go into a single user message.
    String llmPrompt =
        String.format(
            """
            I performed a drilldown exploration on my Atoti multidimensional cube, named %s.
            I did a drilldown on some cube hierarchies to find out what causes the variation
            of my measure.
            Give me a summary of the drilldown exploration.
            Do NOT modify the numbers in the results!
            Do NOT output anything else.
            Do NOT output the tables.
            Use the following structure:
            1) Executive Summary: a one-sentence summary of the report, using %s.
            Do not use any numerical values.
            If and only if the tables contain more than just Absolute and Relative contributions, do:
            2) Details: a list containing one summary per table, starting with the table
              name then a semi colon, using exclusively %s.
              Ensure that you have the exact same number of bullet points as the
              number of tables. ONLY use the tables, nothing else.
              The tables columns are the name of the
              explored levels.
              The numerical results represent the relative contribution of the member to his
              parent variation and the absolute contribution of the member to the initial
              variation to explain.
            Put in bold the numerical values, and the table names.
            """,
            effectiveCubeName, drilldownExplanation, contributionTables);

    // The summary call carries no tools, so the tool-calling advisor is not auto-registered.
    ChatResponse chatResponse =
        chatClientBuilder
            .build()
            .prompt()
            .user(llmPrompt)
            .options(chatOptionsBuilder)
            .advisors(AdvisorParams.toolCallingAdvisorAutoRegister(false))
            .call()
            .chatResponse();

    // A missing response, result or output each gives an empty summary with a warning; the
    // orchestrator then falls back to the raw explanation and tables, and the dashboard omits the
    // summary.
    if (chatResponse == null) {
      LoggerUtils.LOGGER_AUTOEXPLAIN
          .atWarn()
          .log(() -> "ChatResponse was null for cube: " + effectiveCubeName + ". Returning empty summary.");
      return "";
    }

    Generation result = chatResponse.getResult();
    if (result == null || result.getOutput() == null) {
      LoggerUtils.LOGGER_AUTOEXPLAIN
          .atWarn()
          .log(() -> "ChatResponse result was null or empty for cube: " + effectiveCubeName);
      return "";
    }

    String text = result.getOutput().getText();
    // A null text also becomes empty, so this path always returns a non-null string.
    return text != null ? text : "";
  }

  /**
   * True whenever a builder bean can be resolved, whether or not a summary was requested or
   * returned text; a null chat response still gives true, but its empty summary keeps the
   * disclaimer off the dashboard.
   */
  public boolean isSummaryAiGenerated() {
    return chatClientBuilderProvider.getIfAvailable() != null;
  }
}
