package com.ixdaro.springboot.ai.starter.chat.private_;

import org.springframework.ai.chat.client.advisor.toolsearch.autoconfigure.ToolSearchAdvisorAutoConfiguration;
import org.springframework.ai.model.tool.autoconfigure.ToolCallingAutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfiguration;

/**
 * Ordering marker placed after the Spring AI tool-calling auto-configuration and before the
 * {@code ToolSearchAdvisor} auto-configuration.
 */
@AutoConfiguration(
    after = ToolCallingAutoConfiguration.class,
    before = ToolSearchAdvisorAutoConfiguration.class)
public class ToolSearchAdvisorOrderingAutoConfiguration {}
