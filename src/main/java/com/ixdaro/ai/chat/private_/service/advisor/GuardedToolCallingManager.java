package com.ixdaro.ai.chat.private_.service.advisor;

import com.ixdaro.ai.chat.private_.properties.CubeDescriptionsService;
import com.ixdaro.ai.chat.private_.service.utils.JacksonUtils;
import com.ixdaro.ai.chat.private_.service.utils.LoggerUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import lombok.Getter;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.messages.Message;
import org.springframework.ai.chat.messages.ToolResponseMessage;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.chat.model.Generation;
import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.ai.model.tool.DefaultToolExecutionResult;
import org.springframework.ai.model.tool.ToolCallingChatOptions;
import org.springframework.ai.model.tool.ToolCallingManager;
import org.springframework.ai.model.tool.ToolExecutionResult;
import org.springframework.ai.tool.definition.ToolDefinition;
import org.springframework.ai.tool.execution.ToolExecutionExceptionProcessor;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectWriter;
import tools.jackson.databind.SerializationFeature;
import tools.jackson.databind.json.JsonMapper;

/**
 * Guards the tool-calling loop against a model that keeps re-asking for the same call.
 *
 * <p>It acts at two levels:
 *
 * <ol>
 *   <li><b>Per call.</b> Once a call has been made with exactly the same {@code name} and
 *       {@code arguments} more than the configured number of times <em>in a row</em>, it is not
 *       run again; its result is replaced with a refusal telling the model to do something else.
 *       The streak restarts as soon as the call's arguments change. Once the run's tool error
 *       budget is spent, every call is refused.
 *   <li><b>Per round.</b> A mix of refused and runnable calls runs the runnable ones and answers
 *       the others with refusals. A round with nothing runnable is not executed at all;
 *       {@code maxConsecutiveRefusedRounds} such rounds in a row end the run (see
 *       {@link #DEAD_END_ANSWER}).
 * </ol>
 *
 * <p>The counters are per attempt: {@link ToolCallBudget#startAttempt()} clears the per-call
 * streaks and the no-progress streak.
 *
 * <p>The streak key is the call's own {@code name + arguments}, canonicalised so only genuinely
 * identical calls compare equal. A refused call comes back as a {@link ToolResponseMessage}
 * carrying an error, so the assistant message it answers ({@link AssistantMessage#getToolCalls()})
 * still names every call the model made, refused ones included.
 *
 * <p>A round is not started once the tool context flags the task as cancelled.
 */
public class GuardedToolCallingManager implements ToolCallingManager {

  /**
   * Read-time refusals for framework-internal tool names. Names are stored lowercase; lookups
   * lowercase the incoming name. A refused {@code toolSearchTool} call gets an empty JSON array.
   */
  private static final Map<String, String> FRAMEWORK_READ_REFUSALS = Map.of(
      "toolsearchtool", "[]");

  /**
   * Writer that sorts every JSON object's keys, so two arguments spelling the same object with its
   * keys in a different order still canonicalise to one string.
   */
  private static final ObjectWriter CANONICAL_ARGUMENTS_WRITER =
      JsonMapper.builder().enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS).build().writer();

  /**
   * The answer given in place of every refused call once
   * {@link ToolCallBudget#getMaxConsecutiveRefusedRounds() the refused-round limit} is reached;
   * the round is then returned directly.
   */
  public static final String DEAD_END_ANSWER =
      "I could not answer this question: I kept asking for tool calls that could not make any "
          + "progress, and stopped rather than keep trying. Try rephrasing your question; the "
          + "server logs carry the tool errors behind this.";

  private final ToolCallingManager delegate;

  public GuardedToolCallingManager(final ToolCallingManager delegate) {
    this.delegate = delegate;
  }

  @Override
  @NonNull
  public List<ToolDefinition> resolveToolDefinitions(
      @NonNull final ToolCallingChatOptions options) {
    return delegate.resolveToolDefinitions(options);
  }

  /**
   * Runs a round through the guard.
   *
   * @param prompt the prompt whose options may carry a {@link ToolCallBudget} under
   *     {@link ToolCallBudget#BUDGET_KEY}.
   * @param chatResponse the model response carrying the requested tool calls.
   * @return the round's results, or a round of refusal responses when the guard steps in.
   */
  @Override
  @NonNull
  public ToolExecutionResult executeToolCalls(
      @NonNull final Prompt prompt, @NonNull final ChatResponse chatResponse) {
    final var toolContext = toolContext(prompt);
    // Checked before any streak or error is recorded, so a cancelled round leaves the budget
    // untouched; the exception ends the tool-calling loop instead of returning a result.
    if (isCancelled(toolContext)) {
      LoggerUtils.CHAT_LOGGER.atDebug()
          .log(
              () ->
                  "Cancelled before the tool calls of a new round, ending the tool-calling loop");
      throw new CancellationException("Task cancelled by user");
    }
    final var budget = budget(toolContext);
    final var assistantMessage = toolCallMessage(chatResponse);
    // Without a budget, or without any assistant message carrying tool calls, the round runs
    // unguarded. A null budget is still passed, so any budget published by an enclosing round is
    // hidden while it runs.
    if (budget == null || assistantMessage == null) {
      return runRound(budget, prompt, chatResponse);
    }

    // Identical calls within one round share one key and add one step to its streak, not one per
    // copy. With a cap of 2, the same call in rounds 1, 2 and 3 has streaks 1, 2 and 3, and only
    // the third round's copies are refused.
    final var toolCalls = assistantMessage.getToolCalls();
    // Judge the whole round before running any of it, the streaks are counted together first.
    final var exhaustedToolCallKeys =
        budget.recordRoundAndFindExhaustedKeys(
            toolCalls.stream().map(GuardedToolCallingManager::toolCallKey).toList());
    final var runnableToolCalls = new ArrayList<AssistantMessage.ToolCall>();
    final var refusals = new ArrayList<ToolResponseMessage.ToolResponse>();
    // Every copy of an exhausted key is refused. Once the error budget is spent, every call is
    // refused whatever its streak.
    for (final var toolCall : toolCalls) {
      final var refusalReason = refusalReason(toolCall, budget, exhaustedToolCallKeys);
      if (refusalReason == null) {
        runnableToolCalls.add(toolCall);
      } else {
        // The refusal keeps the call's id and name, so the model can pair it with the call it
        // made.
        refusals.add(
            new ToolResponseMessage.ToolResponse(
                toolCall.id(), toolCall.name(), refusalFor(toolCall, refusalReason)));
      }
    }

    // Every call is runnable, so this round breaks the all-refused streak.
    if (refusals.isEmpty()) {
      budget.recordRoundThatRan();
      return runRound(budget, prompt, chatResponse);
    }
    // A round with any refusal counts once against the error budget.
    budget.recordToolError();
    // A mix still counts as progress and resets the all-refused streak, though the error recorded
    // above stays. With three of five calls refused, two run and the error count grows by one, not
    // three.
    if (!runnableToolCalls.isEmpty()) {
      budget.recordRoundThatRan();
      return runPartialRound(budget, prompt, chatResponse, assistantMessage, runnableToolCalls, refusals);
    }
    // Nothing is runnable, so the delegate is bypassed and the all-refused streak grows.
    return refuseRound(budget, prompt, assistantMessage, refusals);
  }

  /**
   * Runs a round that still carries runnable calls.
   *
   * <p>The refused calls are dropped from the assistant message before the delegate executes, so
   * their arguments never reach a tool. The refusals ride alongside the genuine responses in the
   * returned history, next to the original assistant message naming every requested call.
   */
  private ToolExecutionResult runPartialRound(
      final ToolCallBudget budget,
      final Prompt prompt,
      final ChatResponse chatResponse,
      final AssistantMessage assistantMessage,
      final List<AssistantMessage.ToolCall> runnableToolCalls,
      final List<ToolResponseMessage.ToolResponse> refusals) {
    LoggerUtils.CHAT_LOGGER
        .atWarn()
        .log(
            () ->
                "Refused "
                    + refusals.size()
                    + " of the "
                    + assistantMessage.getToolCalls().size()
                    + " tool call(s) of a round, running the rest");
    // The delegate sees only the runnable calls, so refused arguments never reach a tool. The
    // budget is published for it just as for a full round.
    final var executionResult =
        runRound(budget, prompt, withToolCalls(chatResponse, assistantMessage, runnableToolCalls));
    // Only the last message's responses and the returnDirect flag are taken from the delegate; the
    // rest of the history is rebuilt below.
    final var executedResponses = lastToolResponses(executionResult);
    if (executedResponses == null) {
      // No response message to pair the refusals with, so the delegate's result is kept as is.
      LoggerUtils.CHAT_LOGGER
          .atWarn()
          .log(
              () ->
                  "The tool execution result carries no tool responses, dropping this round's "
                      + "refusals rather than pairing them with a call the model cannot see");
      return executionResult;
    }
    // Executed responses come first and refusals after, so the list does not follow the model's
    // call order; each response keeps its call's id.
    final var allResponses = new ArrayList<>(executedResponses);
    allResponses.addAll(refusals);
    // The history is rebuilt around the original assistant message, so every requested call,
    // whether run or refused, has an answer next to it.
    return DefaultToolExecutionResult.builder()
        .conversationHistory(historyWith(prompt, assistantMessage, allResponses))
        .returnDirect(executionResult.returnDirect())
        .build();
  }

  /**
   * Runs the round through the delegate, with the budget published for the duration so any error
   * the calls throw is counted against it (see {@link ToolCallBudget#counting}).
   */
  private ToolExecutionResult runRound(
      final @Nullable ToolCallBudget budget, final Prompt prompt, final ChatResponse chatResponse) {
    // Publishing restores whatever budget was published before, so nested or repeated rounds on
    // one thread do not leave this budget behind.
    return ToolCallBudget.publishing(
        budget, () -> delegate.executeToolCalls(prompt, chatResponse));
  }

  /**
   * Answers an all-refused round with refusals, the delegate being bypassed so none of its calls
   * runs.
   *
   * <p>Over the refusal limit the run ends here: the round is no longer refused but answered with
   * {@link #DEAD_END_ANSWER}, flagged {@code returnDirect} so the response goes to the user as-is.
   */
  private static ToolExecutionResult refuseRound(
      final ToolCallBudget budget,
      final Prompt prompt,
      final AssistantMessage assistantMessage,
      final List<ToolResponseMessage.ToolResponse> refusals) {
    // With a limit of 3, the first two all-refused rounds in a row go back to the model as
    // refusals and the third ends the run. A limit of 1 or less ends the run at the first
    // all-refused round.
    final var consecutiveRefusedRounds = budget.recordRefusedRound();
    final boolean isDeadEnd =
        consecutiveRefusedRounds >= budget.getMaxConsecutiveRefusedRounds();
    LoggerUtils.CHAT_LOGGER
        .atWarn()
        .log(
            () ->
                "Refused all "
                    + refusals.size()
                    + " tool call(s) of a round making no progress ("
                    + consecutiveRefusedRounds
                    + " round(s) in a row, "
                    + budget.getToolErrorCount()
                    + " tool error(s) in this prompt)"
                    + (isDeadEnd ? "; ending the run" : ""));
    // Each refusal becomes the dead-end answer under its own id and name, so the answers still
    // pair with their calls.
    final var responses =
        isDeadEnd
            ? refusals.stream()
                .map(
                    refusal ->
                        new ToolResponseMessage.ToolResponse(
                            refusal.id(), refusal.name(), DEAD_END_ANSWER))
                .toList()
            : refusals;
    // Below the limit returnDirect is false, so the refusals go back to the model for another
    // round.
    return DefaultToolExecutionResult.builder()
        .conversationHistory(historyWith(prompt, assistantMessage, responses))
        .returnDirect(isDeadEnd)
        .build();
  }

  /**
   * The refusal a call gets back: the framework-internal one for the tool it names, the loop guard's
   * otherwise.
   */
  private static String refusalFor(
      final AssistantMessage.ToolCall toolCall, final String refusalReason) {
    // The lookup lowercases with Locale.ROOT, so the match does not depend on the default locale.
    // A refused toolSearchTool call, in any letter case, gets "[]" instead of the reason.
    return FRAMEWORK_READ_REFUSALS.getOrDefault(toolCall.name().toLowerCase(Locale.ROOT), refusalReason);
  }

  /**
   * Why a call must not run, or {@code null} when it runs.
   *
   * @param exhaustedToolCallKeys the calls that ran out of their {@link
   *     ToolCallBudget#maxConsecutiveIdenticalCalls} cap this round.
   */
  @Nullable
  private static String refusalReason(
      final AssistantMessage.ToolCall toolCall,
      final ToolCallBudget budget,
      final Set<String> exhaustedToolCallKeys) {
    // The spent error budget is checked first, so its message wins over the streak message when
    // both apply.
    if (budget.isToolErrorBudgetSpent()) {
      return "Error: "
          + budget.getToolErrorCount()
          + " tool calls have already failed in this run, reaching the limit of "
          + budget.getMaxToolErrors()
          + ", so '"
          + toolCall.name()
          + "' was not run. Stop calling tools and tell the user what went wrong.";
    }
    if (exhaustedToolCallKeys.contains(toolCallKey(toolCall))) {
      return "Error: '"
          + toolCall.name()
          + "' has already been called with exactly these arguments "
          + budget.getMaxConsecutiveIdenticalCalls()
          + " times in a row, so it was not run again. The result would be the same. Do something"
          + " else: call it with different arguments, call another tool, or stop and tell the user"
          + " what went wrong.";
    }
    return null;
  }

  /**
   * Identity of a call for the streaks: its name plus its arguments with every object's keys sorted,
   * so two calls spelling the same arguments differently still compare equal.
   */
  private static String toolCallKey(final AssistantMessage.ToolCall toolCall) {
    // The space separates the name from the arguments. For a tool q, the arguments {"b":1,"a":2}
    // and {"a":2,"b":1} both give the key q {"a":2,"b":1}.
    return toolCall.name() + " " + canonicalArguments(toolCall.arguments());
  }

  /**
   * Re-serialises the arguments with their keys sorted; left untouched when they are not JSON, and
   * empty when they are blank.
   */
  private static String canonicalArguments(@Nullable final String arguments) {
    // Null and blank arguments both map to "", so a call without arguments and one with only
    // whitespace share a key.
    if (arguments == null || arguments.isBlank()) {
      return "";
    }
    try {
      // The lenient mapper parses the arguments and they are written back in sorted form, so
      // whitespace and key order no longer matter. Text that fails to parse is compared verbatim.
      return CANONICAL_ARGUMENTS_WRITER.writeValueAsString(
          JacksonUtils.LENIENT_MAPPER.readValue(arguments, Object.class));
    } catch (final JacksonException e) {
      return arguments;
    }
  }

  /**
   * The prompt's instructions, followed by the assistant message and a tool response message
   * carrying the given responses.
   */
  private static List<Message> historyWith(
      final Prompt prompt,
      final AssistantMessage assistantMessage,
      final List<ToolResponseMessage.ToolResponse> responses) {
    // This is a fresh list, so the prompt's own instruction list is not modified.
    final List<Message> conversationHistory = new ArrayList<>(prompt.getInstructions());
    conversationHistory.add(assistantMessage);
    conversationHistory.add(ToolResponseMessage.builder().responses(responses).build());
    return conversationHistory;
  }

  /**
   * The responses of the history's last message, or {@code null} when it is not a tool response
   * message.
   */
  @Nullable
  private static List<ToolResponseMessage.ToolResponse> lastToolResponses(
      final ToolExecutionResult executionResult) {
    final List<Message> conversationHistory = executionResult.conversationHistory();
    // The emptiness check guards getLast, which throws on an empty list.
    return !conversationHistory.isEmpty()
            && conversationHistory.getLast() instanceof ToolResponseMessage toolResponseMessage
        ? toolResponseMessage.getResponses()
        : null;
  }

  /** The chat response with {@code guardedMessage} holding only the calls that actually run. */
  private static ChatResponse withToolCalls(
      final ChatResponse chatResponse,
      final AssistantMessage guardedMessage,
      final List<AssistantMessage.ToolCall> toolCalls) {
    // Copy the text only when there is one.
    final var builder = AssistantMessage.builder();
    if (guardedMessage.getText() != null) {
      builder.content(guardedMessage.getText());
    }
    final var prunedAssistantMessage =
        builder
            .properties(guardedMessage.getMetadata())
            .toolCalls(toolCalls)
            .media(guardedMessage.getMedia())
            .build();
    // Generations are matched by identity, so only the one whose output is that exact message is
    // pruned. Every other generation passes through unchanged.
    final var generations =
        chatResponse.getResults().stream()
            .map(
                generation ->
                    generation.getOutput() == guardedMessage
                        ? new Generation(prunedAssistantMessage, generation.getMetadata())
                        : generation)
            .toList();
    return new ChatResponse(generations, chatResponse.getMetadata());
  }

  /** The first assistant message among the generations that carries tool calls, or {@code null}. */
  @Nullable
  private static AssistantMessage toolCallMessage(final ChatResponse chatResponse) {
    // Only the first generation carrying tool calls is guarded. Calls in any later generation are
    // neither counted nor refused here.
    return chatResponse.getResults().stream()
        .map(Generation::getOutput)
        .filter(AssistantMessage::hasToolCalls)
        .findFirst()
        .orElse(null);
  }

  /**
   * Options that are not ToolCallingChatOptions give no tool context, which means no cancellation
   * check and no budget.
   */
  private static @Nullable Map<String, Object> toolContext(final Prompt prompt) {
    return prompt.getOptions() instanceof ToolCallingChatOptions toolCallingChatOptions
        ? toolCallingChatOptions.getToolContext()
        : null;
  }

  /**
   * Only an AtomicBoolean under "isCancelled" counts. A missing key, or a value of any other type,
   * reads as not cancelled.
   */
  private static boolean isCancelled(@Nullable final Map<String, Object> toolContext) {
    return toolContext != null
        && toolContext.get("isCancelled")
            instanceof AtomicBoolean isCancelled
        && isCancelled.get();
  }

  /**
   * A value of any other type under the key is treated as no budget.
   */
  private static @Nullable ToolCallBudget budget(@Nullable final Map<String, Object> toolContext) {
    return toolContext != null
            && toolContext.get(ToolCallBudget.BUDGET_KEY) instanceof ToolCallBudget budget
        ? budget
        : null;
  }

  /**
   * The anti-loop counters of one run, carried through the tool context from the first prompt to
   * the last.
   */
  public static class ToolCallBudget {

    /** The key used to resolve a {@link ToolCallBudget} out of the chat options' tool context. */
    public static final String BUDGET_KEY = "toolCallBudget";

    /**
     * The budget published for the running round (see {@link #publishing}), looked up by the tool
     * calls themselves (see {@link #counting}).
     */
    private static final ThreadLocal<ToolCallBudget> CURRENT = new ThreadLocal<>();

    /**
     * Allowed repetitions of the same call. A call may run this many times in a row; the one after
     * that is answered with a refusal instead. The counter is per call, so a parallel call
     * alongside it does not count against it.
     */
    @Getter
    private final int maxConsecutiveIdenticalCalls;

    /**
     * Streak of each call made in the last round, keyed by the call's name and canonical
     * arguments.
     */
    private Map<String, Integer> streakByToolCallKey = Map.of();

    /**
     * Failed tool calls this run so far, counted by {@link #counting the wrapped exception processor}
     * and by the refusals. Atomic as it is updated outside the budget's lock.
     */
    private final AtomicInteger toolErrorCount = new AtomicInteger();

    /**
     * Failed tool calls allowed in a run; once reached, new calls are answered with a refusal rather
     * than run.
     */
    @Getter
    private final int maxToolErrors;

    /**
     * Refused rounds in a row after which the run ends instead of being forwarded to the model.
     */
    @Getter
    private final int maxConsecutiveRefusedRounds;

    /**
     * Rounds in a row whose calls were all refused; reset by any round that runs at least one call.
     */
    private int consecutiveRefusedRounds;

    /**
     * The limits are read once, when the budget is built.
     */
    public ToolCallBudget(final CubeDescriptionsService cubeDescriptionsService) {
      this.maxConsecutiveIdenticalCalls =
          cubeDescriptionsService.getMaxConsecutiveIdenticalToolCalls();
      this.maxToolErrors = cubeDescriptionsService.getMaxToolErrors();
      this.maxConsecutiveRefusedRounds = cubeDescriptionsService.getMaxConsecutiveRefusedRounds();
    }

    /**
     * Wraps an exception processor so the failures it turns into tool responses are also counted
     * against the budget published for the running round, if any, the same budget as the loop-guard
     * refusals.
     */
    public static ToolExecutionExceptionProcessor counting(
        final ToolExecutionExceptionProcessor delegate) {
      // The budget is read from the thread the processor runs on, so a failure handled on another
      // thread is not counted.
      return exception -> {
        final var budget = current();
        if (budget != null) {
          // The error is counted before delegating, so it is recorded even when the wrapped
          // processor rethrows.
          budget.recordToolError();
        }
        return delegate.process(exception);
      };
    }

    /**
     * Runs {@code round} with {@code budget} published for the calls it runs (see {@link #counting}),
     * then restores whatever was published before.
     */
    static <T> T publishing(@Nullable final ToolCallBudget budget, final Supplier<T> round) {
      // Saving and restoring the previous value keeps nested publishing correct. The finally block
      // restores it even when the round throws.
      final var previous = current();
      publish(budget);
      try {
        return round.get();
      } finally {
        publish(previous);
      }
    }

    private static void publish(@Nullable final ToolCallBudget budget) {
      // A null budget removes the entry rather than storing null.
      if (budget == null) {
        CURRENT.remove();
      } else {
        CURRENT.set(budget);
      }
    }

    /** The budget of the round running on this thread, or {@code null} outside one budgeted. */
    static @Nullable ToolCallBudget current() {
      return CURRENT.get();
    }

    /**
     * Counts a round's calls: a call's streak grows when the previous round made the same call,
     * otherwise it restarts at one.
     *
     * @return the keys that have run out of their {@link #maxConsecutiveIdenticalCalls limit} this
     *     round.
     */
    synchronized Set<String> recordRoundAndFindExhaustedKeys(final List<String> toolCallKeys) {
      // The map is replaced wholesale, so a key missing from this round starts again at 1 the next
      // time it appears.
      final var previousStreaks = streakByToolCallKey;
      final var streaks = new HashMap<String, Integer>();
      final var exhaustedToolCallKeys = new LinkedHashSet<String>();
      for (final var toolCallKey : toolCallKeys) {
        final int streak = previousStreaks.getOrDefault(toolCallKey, 0) + 1;
        streaks.put(toolCallKey, streak);
        // The test is strictly greater: with a cap of 2 a call runs twice in a row and the third
        // is refused. A cap of 0 refuses a call from its first round.
        if (streak > maxConsecutiveIdenticalCalls) {
          exhaustedToolCallKeys.add(toolCallKey);
        }
      }
      streakByToolCallKey = streaks;
      return exhaustedToolCallKeys;
    }

    /**
     * Drops the streaks accumulated by a previous attempt, so a retry starts on a clean slate.
     */
    public synchronized void startAttempt() {
      // The tool error count is not reset, so the error budget spans every attempt of the run.
      this.streakByToolCallKey = Map.of();
      this.consecutiveRefusedRounds = 0;
    }

    /** Records a round whose calls were all refused and returns the refused-rounds streak. */
    synchronized int recordRefusedRound() {
      // This is a pre-increment, so the first all-refused round returns 1.
      return ++consecutiveRefusedRounds;
    }

    /** Records a round that ran at least one call, resetting the refused-rounds streak. */
    synchronized void recordRoundThatRan() {
      consecutiveRefusedRounds = 0;
    }

    /** Records one failed tool call against this run's {@link #maxToolErrors error budget}. */
    void recordToolError() {
      // The counter is atomic rather than synchronized, so counting from the exception processor
      // does not take the budget's lock.
      toolErrorCount.incrementAndGet();
    }

    public int getToolErrorCount() {
      return toolErrorCount.get();
    }

    /** Whether this run has used up its {@link #maxToolErrors error budget}. */
    boolean isToolErrorBudgetSpent() {
      // The budget is spent at the limit, not only above it. A limit of 0 or less leaves it spent
      // from the start, so every call is refused.
      return toolErrorCount.get() >= maxToolErrors;
    }

  }
}
