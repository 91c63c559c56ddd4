// Stand-in for Spring AI's tool search advisor (not served): written from this project's callers.
package org.springframework.ai.chat.client.advisor.toolsearch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.ai.chat.client.ChatClientRequest;
import org.springframework.ai.chat.client.advisor.ToolCallingAdvisor;
import org.springframework.ai.chat.client.advisor.api.CallAdvisorChain;
import org.springframework.ai.chat.memory.ChatMemory;
import org.springframework.ai.chat.messages.Message;
import org.springframework.ai.chat.messages.ToolResponseMessage;
import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.ai.model.tool.ToolCallingChatOptions;
import org.springframework.ai.model.tool.ToolCallingManager;
import org.springframework.ai.tool.ToolCallback;
import org.springframework.ai.tool.annotation.ToolParam;
import org.springframework.ai.tool.function.FunctionToolCallback;
import org.springframework.ai.tool.toolsearch.ToolIndex;
import org.springframework.ai.tool.toolsearch.ToolReference;
import org.springframework.ai.tool.toolsearch.ToolSearchRequest;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.json.JsonMapper;

/**
 * The chat client's tool-calling advisor when tool search is on. At each step of the tool loop, the model is offered a
 * {@code toolSearchTool}, which searches the {@link ToolIndex} of the conversation ({@link ChatMemory#CONVERSATION_ID})
 * and answers a JSON array of the tool names found, and, of the request's tools, only those that the searches of the
 * prompt named: the last search, or every one with reference tool name accumulation.
 */
public class ToolSearchAdvisor extends ToolCallingAdvisor {

  public static final String TOOL_SEARCH_TOOL_NAME = "toolSearchTool";

  /** The context entry that keeps the request's tools for the steps of the loop. */
  private static final String REQUEST_TOOLS = ToolSearchAdvisor.class.getName() + ".requestTools";

  private static final JsonMapper JSON = JsonMapper.builder().build();

  private final ToolIndex toolIndex;

  private final boolean referenceToolNameAccumulation;

  public ToolSearchAdvisor(final ToolCallingManager toolCallingManager, final ToolIndex toolIndex, final int order,
      final boolean referenceToolNameAccumulation) {
    super(toolCallingManager, DEFAULT_TOOL_EXECUTION_ELIGIBILITY_CHECKER, order, true);
    this.toolIndex = toolIndex;
    this.referenceToolNameAccumulation = referenceToolNameAccumulation;
  }

  @Override
  public String getName() {
    return "ToolSearchAdvisor";
  }

  @Override
  protected ChatClientRequest doInitializeLoop(final ChatClientRequest request, final CallAdvisorChain chain) {
    final ToolCallingChatOptions options = (ToolCallingChatOptions) request.prompt().getOptions();
    return request.mutate()
        .context(REQUEST_TOOLS, List.copyOf(Objects.requireNonNullElse(options.getToolCallbacks(), List.of())))
        .build();
  }

  @Override
  @SuppressWarnings("unchecked")
  protected ChatClientRequest doBeforeCall(final ChatClientRequest request, final CallAdvisorChain chain) {
    final Set<String> foundToolNames = foundToolNames(request.prompt().getInstructions());
    final List<ToolCallback> offered = new ArrayList<>();
    offered.add(toolSearchTool(String.valueOf(request.context().get(ChatMemory.CONVERSATION_ID))));
    ((List<ToolCallback>) request.context().get(REQUEST_TOOLS)).stream()
        .filter(tool -> foundToolNames.contains(tool.getToolDefinition().name()))
        .forEach(offered::add);
    final ToolCallingChatOptions options = (ToolCallingChatOptions) request.prompt().getOptions();
    return request.mutate()
        .prompt(new Prompt(request.prompt().getInstructions(), options.mutate().toolCallbacks(offered).build()))
        .build();
  }

  /** The arguments of {@code toolSearchTool}. */
  public record ToolSearchInput(
      @ToolParam(description = "Words describing the tools to find") String query,
      @ToolParam(description = "The most tool names to answer", required = false) Integer maxResults) {}

  private ToolCallback toolSearchTool(final String sessionId) {
    return FunctionToolCallback.builder(TOOL_SEARCH_TOOL_NAME, (ToolSearchInput input) -> toolIndex
            .search(new ToolSearchRequest(sessionId, input.query(), input.maxResults()))
            .toolReferences().stream().map(ToolReference::toolName).toList())
        .description("Finds the tools that can be called, by words of their names and descriptions; "
            + "answers their names, best match first. Only the tools found can be called.")
        .inputType(ToolSearchInput.class)
        .build();
  }

  /** The tool names that the {@code toolSearchTool} responses of the instructions named. */
  private Set<String> foundToolNames(final List<Message> instructions) {
    final List<List<ToolResponseMessage.ToolResponse>> searches = instructions.stream()
        .filter(ToolResponseMessage.class::isInstance)
        .map(message -> ((ToolResponseMessage) message).getResponses().stream()
            .filter(response -> TOOL_SEARCH_TOOL_NAME.equals(response.name()))
            .toList())
        .filter(responses -> !responses.isEmpty())
        .toList();
    if (searches.isEmpty()) {
      return Set.of();
    }
    return (referenceToolNameAccumulation ? searches : List.of(searches.getLast())).stream()
        .flatMap(List::stream)
        .flatMap(response -> toolNames(response.responseData()).stream())
        .collect(Collectors.toSet());
  }

  private static List<String> toolNames(final String responseData) {
    try {
      return Arrays.asList(JSON.readValue(responseData, String[].class));
    } catch (final JacksonException e) {
      return List.of();
    }
  }
}
