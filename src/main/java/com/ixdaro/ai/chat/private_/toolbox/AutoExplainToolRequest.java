package com.ixdaro.ai.chat.private_.toolbox;

import com.ixdaro.ai.chat.private_.components.Level;
import com.ixdaro.ai.chat.private_.components.Measure;
import com.ixdaro.ai.chat.private_.components.Member;

import java.util.List;
import java.util.Map;

/**
 * Parameters of a call to an Auto-Explain tool, as the model provides them.
 */
public record AutoExplainToolRequest(
    String cubeName,
    Measure measureToCompare,
    List<String> membersToCompare,
    Level levelToCompare,
    List<Member> identifiedMembers,
    String mdxFilterQuery,
    Boolean contributionTables,
    Map<String, String> contextValues) {}
