package com.ixdaro.ai.chat.private_.service.toolcallback;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.ai.chat.model.ToolContext;
import org.springframework.ai.tool.ToolCallback;
import org.springframework.ai.tool.definition.ToolDefinition;

/**
 * The {@link ToolCallback} answered when a turn names a tool it may not run — because the request
 * does not carry it, or because the discovery pass has not disclosed it yet.
 *
 * <p>An invocation is answered with a message instead of failing, so the model can keep going and
 * recover on its own.
 */
public final class RefusedToolCallback implements ToolCallback {

  private final ToolDefinition toolDefinition;
  private final String refusal;

  private RefusedToolCallback(final String toolName, final String refusal) {
    // The refusal is also the description, so the tool is self-describing before any invocation.
    this.toolDefinition =
        ToolDefinition.builder()
            .name(toolName)
            .description(refusal)
            .inputSchema("{}")
            .build();
    this.refusal = refusal;
  }

  /** Refuses a tool with no {@link ToolCallback} behind it. */
  public static RefusedToolCallback notCarriedByTheRequest(final String toolName) {
    return new RefusedToolCallback(
        toolName,
        "Tool '"
            + toolName
            + "' does not exist. Do not call it again; use the tools you have been offered.");
  }

  /** Refuses a tool the discovery pass has not disclosed. */
  public static RefusedToolCallback notDisclosed(
      final String toolName, final String searchToolName) {
    return new RefusedToolCallback(
        toolName,
        "Tool '"
            + toolName
            + "' has not been made available to you. Call '"
            + searchToolName
            + "' to look up the capability you need, then call the tool exactly as the search "
            + "returned it.");
  }

  @Override
  public @NonNull ToolDefinition getToolDefinition() {
    return toolDefinition;
  }

  @Override
  public @NonNull String call(final @NonNull String toolInput) {
    return refusal;
  }

  @Override
  public @NonNull String call(final @NonNull String toolInput, final @Nullable ToolContext toolContext) {
    return refusal;
  }
}
