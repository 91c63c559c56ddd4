package com.ixdaro.ai.chat.avinternal.properties;

import com.ixdaro.ai.chat.avinternal.components.DimensionDescription;
import com.ixdaro.ai.chat.avinternal.components.MeasureDescription;
import com.ixdaro.ai.chat.avinternal.components.MeasureFolder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.jspecify.annotations.Nullable;

/** Configuration properties for the atoti-ai cube agent. */
@Getter
@Setter
@ToString
@EqualsAndHashCode
public final class AiCubeProperties implements AiChatProperties {

  /** Cube descriptions used by the agent. */
  private List<CubeDescription> cubes;

  /** Classpath resource paths for system prompt fragments used in cube mode. */
  private List<String> systemPromptPaths;

  /** Full system prompt text used in cube mode. */
  @Nullable private String systemPrompt;

  /** Maximum number of retry attempts; must be at least 1. */
  private int maxRetryAttempts = 1;

  /** Maximum duration allowed for a single prompt completion. */
  @Nullable private Duration promptTimeout = Duration.ofMinutes(5);

  /** SSE emitter timeout in milliseconds. */
  private long sseEmitterTimeoutMs = 1800000;

  /** Server-side timeout, in seconds, waiting for a frontend tool result. */
  private long clientToolTimeoutSeconds = 60;

  /** Whether frontend-routed tool calls are batched together. Defaults to {@code true}. */
  private boolean batchFrontendToolCalls = true;

  /** Guardrail: maximum consecutive identical tool calls. */
  private int maxConsecutiveIdenticalToolCalls = 3;

  /** Guardrail: maximum number of tool errors. */
  private int maxToolErrors = 5;

  /** Guardrail: maximum consecutive refused rounds. */
  private int maxConsecutiveRefusedRounds = 3;

  /**
   * Explicit setters stop Lombok from generating its own, so every bound value passes through this
   * check. Field defaults are assigned directly and never pass through it.
   */
  public void setMaxRetryAttempts(final int maxRetryAttempts) {
    this.maxRetryAttempts = requireAtLeast(maxRetryAttempts, 1, "max-retry-attempts");
  }

  /**
   * A minimum of 1 keeps the guardrail from tripping before any tool call has run.
   */
  public void setMaxConsecutiveIdenticalToolCalls(final int maxConsecutiveIdenticalToolCalls) {
    this.maxConsecutiveIdenticalToolCalls =
        requireAtLeast(maxConsecutiveIdenticalToolCalls, 1, "max-consecutive-identical-tool-calls");
  }

  public void setMaxToolErrors(final int maxToolErrors) {
    this.maxToolErrors = requireAtLeast(maxToolErrors, 1, "max-tool-errors");
  }

  public void setMaxConsecutiveRefusedRounds(final int maxConsecutiveRefusedRounds) {
    this.maxConsecutiveRefusedRounds =
        requireAtLeast(maxConsecutiveRefusedRounds, 1, "max-consecutive-refused-rounds");
  }

  /**
   * Sets the maximum duration allowed for a single prompt completion. {@code null} is accepted;
   * negative durations are rejected.
   */
  public void setPromptTimeout(@Nullable final Duration promptTimeout) {
    // Zero passes this check, since only strictly negative durations are rejected; null is stored
    // as is.
    if (promptTimeout != null && promptTimeout.isNegative()) {
      throw new IllegalArgumentException(
          "'atoti.ai.context.prompt-timeout' must not be negative, got " + promptTimeout + ".");
    }
    // Assigned only after validation, so a rejected value never replaces the previous timeout.
    this.promptTimeout = promptTimeout;
  }

  /**
   * Returns the value so setters can validate and assign in one statement. For example, (0, 1,
   * "max-tool-errors") throws "'atoti.ai.context.max-tool-errors' must be at least 1, got 0."
   */
  private static int requireAtLeast(
      final int value, final int minimum, final String propertyName) {
    if (value < minimum) {
      throw new IllegalArgumentException(
          "'atoti.ai.context." + propertyName + "' must be at least " + minimum + ", got " + value +
          ".");
    }
    return value;
  }

  /** Description of a single cube. */
  @Getter
  @Setter
  @ToString
  @EqualsAndHashCode
  public static final class CubeDescription {
    /** The cube name. */
    private String name;

    /** Description of the cube's purpose. */
    private String description;

    /** Measure definitions. */
    private List<MeasureDescription> measures;

    /** Visible measure folders. */
    private List<MeasureFolder> measureFolders;

    /** Dimension descriptions. */
    private List<DimensionDescription> dimensions = new ArrayList<>();

    /**
     * Creates a cube description.
     *
     * @param cubeName the cube name
     * @param description a human-readable description of the cube
     * @param measures measure descriptions
     * @param measureFolders visible measure folders
     * @param dimensions dimension descriptions
     * @return a new {@code CubeDescription}
     */
    public static CubeDescription create(
        final String cubeName,
        final String description,
        final List<MeasureDescription> measures,
        final List<MeasureFolder> measureFolders,
        final List<DimensionDescription> dimensions) {

      // Built through the setters, so the default empty dimensions list is replaced by whatever is
      // passed, including null. The lists are kept as passed, not copied.
      final var cubeDescription = new CubeDescription();
      cubeDescription.setName(cubeName);
      cubeDescription.setDescription(description);
      cubeDescription.setMeasures(measures);
      cubeDescription.setMeasureFolders(measureFolders);
      cubeDescription.setDimensions(dimensions);
      return cubeDescription;
    }
  }
}
