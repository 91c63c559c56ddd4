// Stand-in for Spring AI's tool search module (not served): only the members this project calls.
package org.springframework.ai.tool.toolsearch;

/** A tool as the index knows it: its name and a summary of what it does. */
public record ToolReference(String toolName, String summary) {

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {

    private String toolName;

    private String summary;

    private Builder() {}

    public Builder toolName(String toolName) {
      this.toolName = toolName;
      return this;
    }

    public Builder summary(String summary) {
      this.summary = summary;
      return this;
    }

    public ToolReference build() {
      return new ToolReference(toolName, summary);
    }
  }
}
