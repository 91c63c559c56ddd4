// Stand-in for Spring AI's tool search module (not served): only the members this project calls.
package org.springframework.ai.tool.toolsearch;

/**
 * A search in the tools of one session.
 *
 * @param sessionId the session whose tools are searched
 * @param query the words to look for in the tool names and summaries
 * @param maxResults the most references returned; all of them when null
 */
public record ToolSearchRequest(String sessionId, String query, Integer maxResults) {}
