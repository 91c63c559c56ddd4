package com.ixdaro.ai.chat.private_.service.tools;

/**
 * The typed result of a single tool invocation, carrying the payload alongside its error status.
 *
 * @param content the payload handed to the model
 * @param error the error message, or {@code null} when the tool ran successfully
 */
public record ToolResult(String content, String error) {

  /** Whether the invocation failed. */
  public boolean isError() {
    return error != null;
  }

  /**
   * Convenience factory for a successful result whose error is {@code null}.
   *
   * @param content the successful payload
   * @return a success {@link ToolResult}
   */
  public static ToolResult ofContent(final String content) {
    return new ToolResult(content, null);
  }

  /**
   * Convenience factory for an explicitly-specified result.
   *
   * @param content the payload handed to the model
   * @param error the error message, or {@code null}
   * @return a {@link ToolResult} with the supplied fields
   */
  public static ToolResult of(final String content, final String error) {
    return new ToolResult(content, error);
  }
}
