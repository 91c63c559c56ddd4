package com.ixdaro.ai.chat.private_.service;

import com.ixdaro.ai.chat.private_.communication.SseStreamClosedException;
import com.ixdaro.ai.chat.private_.service.advisor.GuardedToolCallingManager;
import com.ixdaro.ai.chat.private_.service.toolcallback.FrontendToolCallBatch;
import com.ixdaro.ai.chat.private_.service.utils.JacksonUtils;
import com.ixdaro.ai.common.private_.observability.AiMetricConstants;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.exceptions.service.TimeoutException;
import com.ixdaro.tech.core.internal.metrics.MetricsUtil;

import io.opentelemetry.api.common.Attributes;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.chat.model.Generation;

import tools.jackson.core.JacksonException;

/**
 * Runs a single user prompt with the conversation's cross-cutting concerns applied: the retry
 * loop, cooperative cancellation, the optional whole-prompt deadline, and the per-attempt
 * tool-call budget.
 */
public class PromptRunner {

  /**
   * Terminal outcome of the prompt currently being run, shared between the prompting thread and
   * the deadline watchdog thread.
   */
  enum PromptOutcome {
    /**
     * RUNNING is the only state that can be left, and both ways out use compareAndSet, so
     * whichever of the prompting thread or the watchdog moves first wins and the other's
     * transition becomes a no-op.
     */
    RUNNING,
    FINISHED,
    DEADLINE_EXPIRED
  }

  /** Model invocation client, configured with this conversation's tools and advisors. */
  private final ChatClient chatClient;

  /** The cube name for which the request has been made. May be {@code null}. */
  private final @Nullable String cubeName;

  /** The unique identifier of the conversation. */
  private final String conversationId;

  /** Whether the ongoing task is cancelled */
  private final AtomicBoolean isCancelled;

  /** The maximum number of attempts when retrieving a response. */
  private final int maxRetryAttempts;

  /**
   * Wall-clock bound for a whole prompt, retries included, or null if none. A watchdog expires the
   * prompt mid-call; expiry is never retried.
   */
  private final @Nullable Duration promptTimeout;

  /** Batch of frontend tool-calls made available to the tools, or {@code null}. */
  private final @Nullable FrontendToolCallBatch frontendToolCallBatch;

  private final Logger logger;

  /**
   * The agent loop's tool-call budget, shared with the guarded tool manager that enforces it;
   * {@code null} when the guard is disabled. It is reset at the start of each attempt.
   */
  private final GuardedToolCallingManager.@Nullable ToolCallBudget toolCallBudget;

  /**
   * @param maxRetryAttempts maximum attempts at getting a response.
   */
  public PromptRunner(
      final ChatClient chatClient,
      final @Nullable String cubeName,
      final String conversationId,
      final AtomicBoolean isCancelled,
      final int maxRetryAttempts,
      final @Nullable Duration promptTimeout,
      final @Nullable FrontendToolCallBatch frontendToolCallBatch,
      final GuardedToolCallingManager.@Nullable ToolCallBudget toolCallBudget,
      final Logger logger) {
    this.chatClient = chatClient;
    this.cubeName = cubeName;
    this.conversationId = conversationId;
    this.isCancelled = isCancelled;
    this.maxRetryAttempts = maxRetryAttempts;
    this.promptTimeout = promptTimeout;
    this.frontendToolCallBatch = frontendToolCallBatch;

    this.toolCallBudget = toolCallBudget;
    this.logger = logger;
  }

  /**
   * Submits a user query to the model, retrying the query if it fails, within the configured
   * {@code promptTimeout} wall-clock bound. When set, a watchdog thread waits for the deadline and
   * then flags the prompt as expired and sets {@link #isCancelled} so the in-flight call stops.
   *
   * <p>Expiry after the prompt's natural end is not a timeout. Otherwise the expiry surfaces as a
   * {@link TimeoutException} and is not retried.
   *
   * @param instruction user instruction
   * @return the list of response messages from the model
   * @throws CancellationException if the operation was cancelled at any point
   * @throws TimeoutException if the prompt deadline expired
   */
  public List<String> run(final String instruction) {
    // A fresh outcome per call, so one run's expiry never marks another. isCancelled is shared and
    // is not reset here, so a watchdog that fired stays visible to later runs.
    final AtomicReference<PromptOutcome> outcome = new AtomicReference<>(PromptOutcome.RUNNING);
    final Thread deadlineWatchdog = startDeadlineWatchdog(outcome);
    try {
      final List<String> responseMessages = runAttempts(instruction, outcome);
      // Claim FINISHED before checking the deadline. If the watchdog already won, this fails and
      // checkDeadline throws even though the model answered. If this wins, a later expireDeadline
      // does nothing.
      outcome.compareAndSet(PromptOutcome.RUNNING, PromptOutcome.FINISHED);
      // An expired deadline is not an answer, whatever the model then returned.
      checkDeadline(outcome, null);
      return responseMessages;
    } finally {
      // Repeated here so exception paths also close the race. A watchdog already past its sleep is
      // not stopped by the interrupt, but its compareAndSet then fails and isCancelled is left
      // untouched.
      outcome.compareAndSet(PromptOutcome.RUNNING, PromptOutcome.FINISHED);
      if (deadlineWatchdog != null) {
        deadlineWatchdog.interrupt();
      }
    }
  }

  /** Starts the watchdog expiring the deadline, or returns {@code null} if none is set. */
  private @Nullable Thread startDeadlineWatchdog(final AtomicReference<PromptOutcome> outcome) {
    // A zero duration counts as no deadline, the same as null.
    if (promptTimeout == null || promptTimeout.isZero()) {
      return null;
    }
    return Thread.ofVirtual()
        .name("atoti-ai-prompt-deadline-" + conversationId)
        .start(
            () -> {
              try {
                Thread.sleep(promptTimeout);
              } catch (final InterruptedException e) {
                // Restore the flag and exit. An interrupt here means run() has ended, so nothing
                // must expire.
                Thread.currentThread().interrupt();
                return;
              }
              expireDeadline(outcome);
            });
  }

  /**
   * Expires the deadline: flags the prompt as expired and sets {@link #isCancelled}. A no-op when
   * the prompt already terminated normally.
   */
  void expireDeadline(final AtomicReference<PromptOutcome> outcome) {
    if (!outcome.compareAndSet(PromptOutcome.RUNNING, PromptOutcome.DEADLINE_EXPIRED)) {
      return; // Prompt already terminated normally; nothing expired.
    }
    this.logger
        .atWarn()
        .log(
            () ->
                "Prompt deadline of "
                    + promptTimeout
                    + " expired for conversation "
                    + conversationId
                    + "; aborting");
    // Only set after winning the race. The in-flight attempt sees it through the checks in execute
    // and callChatClient, and tools see it through the tool context.
    isCancelled.set(true);
  }

  private List<String> runAttempts(
      final String instruction, final AtomicReference<PromptOutcome> outcome) {

    int attempts = 0;
    // Built once and reused unchanged by every attempt.
    final Map<String, String> prompt = buildPromptMap(instruction, cubeName);

    // With maxRetryAttempts of zero or less, no attempt runs and the loop falls through to the
    // IllegalStateException below.
    while (attempts < maxRetryAttempts) {
      // Called outside the try, so a timeout or cancellation raised here escapes directly instead
      // of reaching the retry handlers.
      startAttempt(outcome);
      try {
        final int currentAttempt = attempts + 1;
        this.logger
            .atDebug()
            .log(
                () ->
                    "Attempt "
                        + currentAttempt
                        + " to get response for prompt "
                        + prompt
                        + " in conversation "
                        + conversationId);
        return execute(prompt);
      } catch (final CancellationException e) {
        // Handle task cancellation explicitly and do NOT retry. If the cancellation was caused
        // by the deadline expiring, surface it as a timeout instead : the abort is the symptom.
        checkDeadline(outcome, e);
        this.logger
            .atDebug()
            .log(() -> "Prompt execution cancelled for conversation " + conversationId);
        // A new exception replaces the caught one, so its cause and message are not propagated.
        throw new CancellationException("Task cancelled by user");
      } catch (final SseStreamClosedException e) {
        // The SSE stream went away. This is not a model failure : retrying would only hit the
        // same dead stream, so propagate straight out without counting it as a retry attempt.
        this.logger
            .atInfo()
            .log(() -> "SSE stream closed, abandoning the prompt of conversation " + conversationId);
        throw e;
      } catch (final Exception e) {
        // A failure after the deadline expired aborts the attempt without retrying it.
        checkDeadline(outcome, e);
        // Only failures that are neither cancellation, SSE closure nor deadline expiry consume an
        // attempt.
        attempts++;
        recordFailedAttempt(e, attempts);
        // The last failure is rethrown as is, so callers see the model-side exception rather than
        // the IllegalStateException below.
        if (attempts >= maxRetryAttempts) {
          // Do not swallow : propagate so callers can decide how to handle it
          throw e;
        }
      }
    }

    // Reached only when maxRetryAttempts is below 1. Every other exit returns or throws inside the
    // loop.
    throw new IllegalStateException(
        String.format(
            "Maximum retry attempts (%d) exceeded for prompt='%s', conversationId='%s'.",
            maxRetryAttempts, prompt, conversationId));
  }

  private void startAttempt(final AtomicReference<PromptOutcome> outcome) {
    checkDeadline(outcome, null);
    if (isCancelled.get()) {
      throw new CancellationException("Task cancelled by user");
    }
    // Reset per attempt so tool calls spent by a failed attempt do not shrink the retry's
    // allowance.
    if (toolCallBudget != null) {
      toolCallBudget.startAttempt();
    }
  }

  /**
   * Logs a failed attempt and bumps the {@code ai.chat.prompt.retries} counter — but only when a
   * retry will actually follow, so the counter counts retries rather than the final, surfaced
   * failure.
   */
  private void recordFailedAttempt(final Exception cause, final int failedAttempt) {
    this.logger
        .atWarn()
        .setCause(cause)
        .log(
            () ->
                "Attempt "
                    + failedAttempt
                    + "/"
                    + maxRetryAttempts
                    + " failed for conversation "
                    + conversationId);
    // With maxRetryAttempts 3 and three failures, the counter is bumped after attempts 1 and 2 but
    // not after 3.
    if (failedAttempt < maxRetryAttempts) {
      MetricsUtil.sendCounter(
          "ai.chat.prompt.retries",
          cubeName != null
              ? Attributes.of(AiMetricConstants.TAG_KEY_CUBE_NAME, cubeName)
              : Attributes.empty());
    }
  }

  /**
   * Surfaces the outcome as a {@link TimeoutException} once this prompt's deadline expired. No-op
   * while there is no deadline or when it has not expired yet.
   */
  private void checkDeadline(
      final AtomicReference<PromptOutcome> outcome, final @Nullable Exception cause) {
    // Without a deadline no watchdog exists, so the outcome can never be DEADLINE_EXPIRED and this
    // always returns.
    if (outcome.get() != PromptOutcome.DEADLINE_EXPIRED) {
      return;
    }
    final String message =
        "The prompt of conversation "
            + conversationId
            + " exceeded its "
            + promptTimeout
            + " deadline.";
    throw cause == null ? new TimeoutException(message) : new TimeoutException(message, cause);
  }

  private List<String> execute(final Map<String, String> prompt) {
    // Checked before the call and between generations. A cancellation discards any texts collected
    // so far.
    if (isCancelled.get()) {
      throw new CancellationException("Task cancelled by user");
    }
    final ChatResponse chatResponse = this.callChatClient(prompt);
    final List<String> results = new ArrayList<>();

    for (final Generation generation : chatResponse.getResults()) {
      if (isCancelled.get()) {
        throw new CancellationException("Task cancelled by user");
      }
      final String text = generation.getOutput().getText();
      // Generations without text are skipped, so the returned list may be empty.
      if (text != null) {
        results.add(text);
      }
    }
    return results;
  }

  /**
   * Builds the {@link ChatClient.ChatClientRequestSpec#toolContext tool context} attached to every
   * model call.
   */
  private Map<String, Object> buildToolContext() {
    final Map<String, Object> toolContext = new HashMap<>();
    toolContext.put("conversationId", this.conversationId);
    // The AtomicBoolean itself is passed, not its value, so tools observe a cancellation raised
    // during the call.
    toolContext.put("isCancelled", this.isCancelled);
    if (toolCallBudget != null) {
      // Per-attempt counter shared with GuardedToolCallingManager; reset through startAttempt()
      // at the start of every attempt.
      toolContext.put("toolCallBudget", toolCallBudget);
    }
    if (frontendToolCallBatch != null) {
      toolContext.put("frontendToolCallBatch", frontendToolCallBatch);
    }
    return toolContext;
  }

  private ChatResponse callChatClient(final Map<String, String> prompt) {
    if (isCancelled.get()) {
      throw new CancellationException("Task cancelled by user");
    }

    final String promptAsString;
    try {
      // The prompt map is sent as a JSON object string, e.g. {"prompt":"...","cubeName":"..."};
      // the key order follows the HashMap.
      promptAsString = JacksonUtils.OBJECT_MAPPER.writeValueAsString(prompt);
    } catch (final JacksonException e) {
      throw new IxdaRoRuntimeException(e);
    }

    final ChatResponse response =
        this.chatClient
            .prompt()
            .user(promptAsString)
            .advisors(
                advisorSpec ->
                    advisorSpec.param(
                        "chat_memory_conversation_id", this.conversationId))
            .toolContext(buildToolContext())
            .call()
            .chatResponse();

    // A response arriving after cancellation is discarded rather than returned.
    if (isCancelled.get()) {
      throw new CancellationException("Task cancelled by user");
    }

    if (response == null) {
      throw new IllegalStateException(
          "ChatResponse is null for prompt=" + prompt + ", conversationId=" + conversationId);
    }
    return response;
  }

  /**
   * Constructs the prompt map by combining the user instruction and the cube name, if any.
   *
   * @param instruction user instruction
   * @param cubeName cube name
   * @return the newly constructed prompt
   */
  public static Map<String, String> buildPromptMap(
      final String instruction, final String cubeName) {
    final Map<String, String> promptMap = new HashMap<>();
    promptMap.put("prompt", instruction);
    // A null cube name leaves the key out instead of storing a null value.
    Optional.ofNullable(cubeName).ifPresent(name -> promptMap.put("cubeName", name));

    return promptMap;
  }
}
