// Stand-in for Spring AI's tool search module (not served): only the members this project calls.
package org.springframework.ai.tool.toolsearch;

import java.util.List;

/** The tool references a search found, best match first. */
public record ToolSearchResponse(List<ToolReference> toolReferences) {}
