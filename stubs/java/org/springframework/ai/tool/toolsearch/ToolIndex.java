// Stand-in for Spring AI's tool search module (not served): only the members this project calls.
package org.springframework.ai.tool.toolsearch;

import java.util.List;

/** An index of tool references, kept per session, that a search request looks tools up in. */
public interface ToolIndex {

  void indexTool(String sessionId, ToolReference toolReference);

  void indexTools(String sessionId, List<ToolReference> toolReferences);

  ToolSearchResponse search(ToolSearchRequest toolSearchRequest);

  void clearIndex(String sessionId);
}
