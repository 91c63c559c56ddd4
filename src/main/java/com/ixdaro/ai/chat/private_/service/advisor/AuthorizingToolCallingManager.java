package com.ixdaro.ai.chat.private_.service.advisor;

import com.ixdaro.ai.chat.private_.service.toolcallback.RefusedToolCallback;
import com.ixdaro.ai.chat.private_.service.toolcallback.RequestToolHolder;
import com.ixdaro.ai.chat.private_.service.utils.JacksonUtils;
import com.ixdaro.ai.chat.private_.service.utils.LoggerUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;
import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.messages.Message;
import org.springframework.ai.chat.messages.ToolResponseMessage;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.chat.model.Generation;
import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.ai.model.tool.ToolCallingChatOptions;
import org.springframework.ai.model.tool.ToolCallingManager;
import org.springframework.ai.model.tool.ToolExecutionResult;
import org.springframework.ai.tool.ToolCallback;
import org.springframework.ai.tool.definition.ToolDefinition;

import tools.jackson.core.JacksonException;

/**
 * {@link ToolCallingManager} gate that lets a tool the model named in its answer, but that the
 * prompt did not advertise, run only when it was really disclosed to the model, and refuses every
 * other such call. A refused call is answered with a {@link RefusedToolCallback}, so the model is
 * told its call was refused and carries on.
 *
 * <p>An unadvertised call is allowed only when the request carries its tool and that tool was
 * either named by a {@code toolSearchTool} result of the prompt or disclosed as a client tool of
 * the request. On a turn carrying no unadvertised call, it adds nothing to its delegate.
 *
 * <p>It delegates the resolution of the tool definitions and the execution of the turn to the
 * given {@code ToolCallingManager}.
 */
public class AuthorizingToolCallingManager implements ToolCallingManager {

  /**
   * The tool whose results disclose tools to the model: a tool named in its result may be called.
   */
  static final String TOOL_SEARCH_TOOL_NAME = "toolSearchTool";

  /** The tools carried for this request, resolved by name to authorize a call. */
  private final RequestToolHolder requestToolHolder;

  /** The {@code ToolCallingManager} the gate delegates to. */
  private final ToolCallingManager delegate;

  /**
   * Creates the gate of the current prompt.
   *
   * @param requestToolHolder the holder of the tools carried by this request.
   * @param delegate the {@code ToolCallingManager} which resolves the definitions and executes the
   *     turn.
   */
  public AuthorizingToolCallingManager(
      final RequestToolHolder requestToolHolder, final ToolCallingManager delegate) {
    this.requestToolHolder = requestToolHolder;
    this.delegate = delegate;
  }

  @Override
  public @NonNull List<ToolDefinition> resolveToolDefinitions(
      final @NonNull ToolCallingChatOptions options) {
    return this.delegate.resolveToolDefinitions(options);
  }

  /**
   * {@inheritDoc}
   *
   * <p>The turn is delegated as it is when it calls nothing beyond the advertised tools. Otherwise,
   * the {@code ToolCallingChatOptions} of the prompt are rewritten to add, for each unadvertised
   * called tool, either the carried callback when the call is allowed, or a refusing callback that
   * answers a {@code ToolResponse} instead of a result.
   */
  @Override
  public @NonNull ToolExecutionResult executeToolCalls(
      final @NonNull Prompt prompt, final @NonNull ChatResponse chatResponse) {
    // Only ToolCallingChatOptions carry tool callbacks to rewrite. Any other options are delegated
    // unchanged, so no call is gated.
    if (!(prompt.getOptions() instanceof ToolCallingChatOptions options)) {
      return this.delegate.executeToolCalls(prompt, chatResponse);
    }

    // Null tool callbacks count as none advertised, so every called tool becomes a candidate for
    // authorization.
    final List<ToolCallback> advertisedToolCallbacks =
        Objects.requireNonNullElse(options.getToolCallbacks(), List.of());
    final List<String> toolNamesToAuthorize =
        unadvertisedToolNames(chatResponse, advertisedToolCallbacks);
    // When every call targets an advertised tool, the prompt reaches the delegate untouched, and
    // nothing is resolved or logged.
    if (toolNamesToAuthorize.isEmpty()) {
      return this.delegate.executeToolCalls(prompt, chatResponse);
    }

    // Search results are collected once per turn from every message of the prompt, not only the
    // last search.
    final Set<String> disclosedToolNames = searchHits(prompt.getInstructions());
    // This is a copy, so the list of the original options is never changed. Advertised callbacks
    // come first, then one callback per unadvertised name.
    final List<ToolCallback> executableToolCallbacks = new ArrayList<>(advertisedToolCallbacks);
    toolNamesToAuthorize.stream()
        .map(toolName -> this.executableToolCallback(toolName, disclosedToolNames))
        .forEach(executableToolCallbacks::add);
    // mutate keeps every other option and replaces only the tool callbacks.
    final ToolCallingChatOptions executableOptions =
        options.mutate().toolCallbacks(executableToolCallbacks).build();
    // Only this rewritten prompt reaches the delegate. The caller's prompt keeps its original
    // callbacks.
    return this.delegate.executeToolCalls(
        new Prompt(prompt.getInstructions(), executableOptions), chatResponse);
  }

  /**
   * The tools of the turn that the prompt did not advertise, in the order the model called them
   * and each named once — the candidates this gate has to authorize.
   */
  private static List<String> unadvertisedToolNames(
      final ChatResponse chatResponse, final List<ToolCallback> advertisedToolCallbacks) {
    // Only the first generation carrying tool calls is read. Calls in later generations are not
    // gated here.
    final Optional<AssistantMessage> toolCallMessage =
        chatResponse.getResults().stream()
            .map(Generation::getOutput)
            .filter(AssistantMessage::hasToolCalls)
            .findFirst();
    if (toolCallMessage.isEmpty()) {
      return List.of();
    }
    final Set<String> advertisedToolNames =
        advertisedToolCallbacks.stream()
            .map(callback -> callback.getToolDefinition().name())
            .collect(Collectors.toSet());

    // distinct gives a tool called twice a single callback, kept in the order of its first call.
    return toolCallMessage.get().getToolCalls().stream()
        .map(AssistantMessage.ToolCall::name)
        .distinct()
        .filter(toolName -> !advertisedToolNames.contains(toolName))
        .toList();
  }

  /**
   * The tools the {@code toolSearchTool} responses of the prompt named: the ones they disclosed.
   */
  private static Set<String> searchHits(final List<Message> messages) {
    final Set<String> disclosedToolNames = new HashSet<>();
    for (final Message message : messages) {
      if (message instanceof ToolResponseMessage toolResponseMessage) {
        // The search tool is matched case-insensitively, so "ToolSearchTool" results also disclose
        // tools.
        toolResponseMessage.getResponses().stream()
            .filter(toolResponse -> TOOL_SEARCH_TOOL_NAME.equalsIgnoreCase(toolResponse.name()))
            .forEach(toolResponse -> disclosedToolNames.addAll(searchHits(toolResponse)));
      }
    }
    return disclosedToolNames;
  }

  /**
   * The tool names a {@code toolSearchTool} {@code ToolResponse} carries, or none when its JSON
   * body is not a list of names.
   */
  static List<String> searchHits(final ToolResponseMessage.ToolResponse toolResponse) {
    // The body must be a JSON array of strings. For example, ["a", null, "b"] gives [a, b]. An
    // object or plain text discloses nothing.
    final String responseData = toolResponse.responseData();
    try {
      return Arrays.stream(
              JacksonUtils.OBJECT_MAPPER.readValue(responseData, String[].class))
          .filter(Objects::nonNull)
          .toList();
    } catch (JacksonException e) {
      // A malformed result is logged at debug level only and simply discloses no tool.
      LoggerUtils.CHAT_LOGGER
          .atDebug()
          .log(
              () ->
                  "Ignoring a toolSearchTool response that is not a list of tool names: "
                      + e.getMessage());
      return List.of();
    }
  }

  /**
   * The tool an unadvertised call names, as it is advertised alongside the prompt tools of the
   * turn: the carried tool when the call is allowed, a {@code RefusedToolCallback} otherwise.
   */
  private ToolCallback executableToolCallback(
      final String toolName, final Set<String> disclosedToolNames) {
    // Being carried is checked first, so a disclosed tool the request does not carry is still
    // refused.
    final ToolCallback requestToolCallback = this.requestToolHolder.resolve(toolName);
    if (requestToolCallback == null) {
      LoggerUtils.CHAT_LOGGER
          .atWarn()
          .log(() -> "Refusing the call to '" + toolName + "': this request does not carry it.");
      return RefusedToolCallback.notCarriedByTheRequest(toolName);
    }
    // Either source is enough: a search hit in the prompt, or a client tool the advisor disclosed.
    if (disclosedToolNames.contains(toolName)
        || this.requestToolHolder.isDisclosedClientTool(toolName)) {
      return requestToolCallback;
    }
    LoggerUtils.CHAT_LOGGER
        .atWarn()
        .log(
            () ->
                "Refusing the call to '"
                    + toolName
                    + "': no "
                    + TOOL_SEARCH_TOOL_NAME
                    + " result in this prompt disclosed it.");
    // Refusal returns a callback instead of throwing, so the other calls of the turn still run.
    return RefusedToolCallback.notDisclosed(toolName, TOOL_SEARCH_TOOL_NAME);
  }
}
