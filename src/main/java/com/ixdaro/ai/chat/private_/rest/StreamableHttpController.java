/*
 * Serves the chat REST endpoints under /ixdaro/ai/chat/rest/v1 and forwards each one to a single
 * AgUiChatRunner built once in the constructor. The constructor unpacks the injected beans,
 * including three grouping records, into the runner's builder; cube settings go in as method
 * references, so their values are read from CubeDescriptionsService whenever the runner invokes
 * them rather than captured at startup. Agent runs are wrapped by observeRun, which records a span
 * and a duration metric keyed by the cube name taken from the AG-UI forwarded props.
 * LegacyStreamableHttpController calls these handler methods directly, so changing their
 * signatures affects both routes.
 */
package com.ixdaro.ai.chat.private_.rest;

import com.ixdaro.activepivot.core.intf.internal.security.IContextValuePropagator;
import com.ixdaro.ai.chat.private_.communication.AgUiParameters;
import com.ixdaro.ai.chat.private_.observability.ChatSpanConstants;
import com.ixdaro.ai.chat.private_.properties.CubeDescriptionsService;
import com.ixdaro.ai.chat.private_.service.ChatService;
import com.ixdaro.ai.chat.private_.service.ConversationClientToolsRegistry;
import com.ixdaro.ai.chat.private_.service.LockingToolIndex;
import com.ixdaro.ai.chat.private_.service.PendingToolCallRegistry;
import com.ixdaro.ai.chat.private_.service.SseEmitterRegistry;
import com.ixdaro.ai.chat.private_.service.ToolIndexLockRegistry;
import com.ixdaro.ai.chat.private_.service.UiChatClient;
import com.ixdaro.ai.chat.private_.service.advisor.GuardedToolCallingManager;
import com.ixdaro.ai.chat.private_.service.toolcallback.RequestToolHolder;
import com.ixdaro.ai.chat.private_.toolbox.AutoExplainPagePayloadTool;
import com.ixdaro.ai.common.private_.observability.AiMetricConstants;
import com.ixdaro.ai.common.private_.observability.AiSpanConstants;
import com.ixdaro.tech.core.api.annotations.AtotiRestController;
import com.ixdaro.tech.core.internal.observability.Observability;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import lombok.NonNull;

import org.jspecify.annotations.Nullable;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.memory.ChatMemory;
import org.springframework.ai.tool.ToolCallbackProvider;
import org.springframework.ai.tool.toolsearch.ToolIndex;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * This controller is in charge of everything related to the chat, including receiving the question
 * from the UI and streaming the answer back.
 *
 * <p>This controller should usually remain lightweight and delegate all logic to the {@link
 * AgUiChatRunner}.
 */
@AtotiRestController(namespace = "/ixdaro/ai/chat", versions = StreamableHttpController.VERSION)
@RestController
@RequestMapping(
    value = StreamableHttpController.CHAT_CONTROLLER,
    consumes = MediaType.APPLICATION_JSON_VALUE)
@Tag(
    name = StreamableHttpController.OPENAPI_TAG,
    description =
        "Endpoints for Atoti AI chat, which answers questions about a cube in natural language and streams the answer as AG-UI events.")
public class StreamableHttpController {

  /**
   * LegacyStreamableHttpController reuses this tag, so both controllers' operations appear under
   * one OpenAPI group.
   */
  public static final String OPENAPI_TAG = "AI Chat";

  public static final String VERSION = "1";
  /**
   * Resolves to "/ixdaro/ai/chat/rest/v1". VERSION is also the annotation's versions value, so
   * the two stay in step.
   */
  public static final String CHAT_CONTROLLER = "/ixdaro/ai/chat/rest/v" + VERSION;
  /**
   * The controller's only state; every endpoint delegates to this one runner, so all requests
   * share the registries and the executor it was built with.
   */
  private final AgUiChatRunner runner;

  /** Tool-related beans injected into {@link StreamableHttpController}. */
  public record ChatTools(
      List<ToolCallbackProvider> toolCallbackProviders,
      @Nullable AutoExplainPagePayloadTool autoExplainPagePayloadTool) {}

  /** Conversation registries injected into {@link StreamableHttpController}. */
  public record ConversationRegistries(
      SseEmitterRegistry sseEmitterRegistry, PendingToolCallRegistry pendingToolCallRegistry) {}

  /** Tool-indexation beans injected into {@link StreamableHttpController}. */
  public record ToolIndexTooling(
      ConversationClientToolsRegistry conversationClientToolsRegistry,
      ObjectProvider<ToolIndex> toolIndexProvider,
      RequestToolHolder requestToolHolder,
      ToolIndexLockRegistry toolIndexLockRegistry) {}

  /**
   * The executor qualified as "chatExecutor" becomes the runner's chat executor, and the three
   * records are only unpacked here into individual builder calls.
   */
  public StreamableHttpController(
      ObjectProvider<ChatClient.@NonNull Builder> chatClientBuilderProvider,
      ChatMemory chatMemory,
      ChatService chatService,
      IContextValuePropagator contextValuePropagator,
      CubeDescriptionsService cubeDescriptionsService,
      ChatTools chatTools,
      ConversationRegistries conversationRegistries,
      String userDisclaimer,
      @Qualifier("chatExecutor") Executor executor,
      ToolIndexTooling toolIndexTooling,
      UiChatClient.ToolSearchAdvisorSettings toolSearchAdvisorSettings) {

    // The chat client builder provider is handed over unresolved, so the LLM's presence is not
    // checked here; toolCallBudget gives a new ToolCallBudget on each invocation, and
    // lockingToolIndex may be null when no ToolIndex bean exists.
    this.runner =
        AgUiChatRunner.builder()
            .chatClientBuilderProvider(chatClientBuilderProvider)
            .chatMemory(chatMemory)
            .chatService(chatService)
            .sseEmitterRegistry(conversationRegistries.sseEmitterRegistry())
            .pendingToolCallRegistry(conversationRegistries.pendingToolCallRegistry())
            .requestToolHolder(toolIndexTooling.requestToolHolder())
            .autoExplainPagePayloadTool(chatTools.autoExplainPagePayloadTool())
            .contextValuePropagator(contextValuePropagator)
            .toolCallbackProviders(chatTools.toolCallbackProviders())
            .chatExecutor(executor)
            .systemPrompt(cubeDescriptionsService::getSystemPrompt)
            .maxRetryAttempts(cubeDescriptionsService::getMaxRetryAttempts)
            .promptTimeout(cubeDescriptionsService::getPromptTimeout)
            .toolCallBudget(
                () -> new GuardedToolCallingManager.ToolCallBudget(cubeDescriptionsService))
            .batchFrontendToolCalls(cubeDescriptionsService::isBatchFrontendToolCalls)
            .userDisclaimer(userDisclaimer)
            .runObserver(StreamableHttpController::observeRun)
            .conversationClientToolsRegistry(toolIndexTooling.conversationClientToolsRegistry())
            .lockingToolIndex(
                resolveLockingToolIndex(
                    toolIndexTooling.toolIndexProvider(), toolIndexTooling.toolIndexLockRegistry()))
            .toolSearchAdvisorSettings(toolSearchAdvisorSettings)
            .build();
  }

  /**
   * Resolves the {@link LockingToolIndex} for a controller build call. The controller uses {@link
   * ObjectProvider#getIfAvailable()} so an absent {@link ToolIndex} yields null. When the {@code
   * ToolIndex} bean is already a {@code LockingToolIndex}, that instance is returned directly;
   * otherwise one is created around the found index.
   */
  private static @Nullable LockingToolIndex resolveLockingToolIndex(
      ObjectProvider<ToolIndex> toolIndexProvider, ToolIndexLockRegistry toolIndexLockRegistry) {
    // getIfAvailable yields null instead of throwing when no ToolIndex bean is defined.
    ToolIndex toolIndex = toolIndexProvider.getIfAvailable();
    if (toolIndex == null) {
      // Null reaches the builder, leaving the runner without a locking tool index.
      return null;
    }
    // The pattern match returns an index that is already a LockingToolIndex as is, so it is never
    // wrapped a second time.
    return toolIndex instanceof LockingToolIndex locking
        ? locking
        : new LockingToolIndex(toolIndex, toolIndexLockRegistry);
  }

  @Operation(operationId = "retrieveConversationId")
  @PostMapping("/conversation")
  public ResponseEntity<Map<String, Object>> retrieveConversationId(
      @RequestHeader(value = "x-atoti-ui-version", required = false)
          @Nullable
          String uiVersionHeader) {
    // The header value, possibly null, is passed to the runner unchanged; the runner builds the
    // whole response.
    return runner.startConversation(uiVersionHeader);
  }

  @Operation(operationId = "retrieveDisclaimer")
  @GetMapping("/disclaimer")
  public ResponseEntity<Map<String, Object>> retrieveDisclaimer() {
    // The runner builds the disclaimer response; no request data is involved.
    return runner.disclaimerResponse();
  }

  @Operation(operationId = "deleteChat")
  @DeleteMapping("/conversation")
  public ResponseEntity<String> deleteChat(@RequestBody JsonChatParameters jsonChatParameters) {
    // Only conversationId is read from the body; instruction and cubeName play no part in
    // deletion.
    return runner.deleteConversation(jsonChatParameters.conversationId());
  }

  @Operation(operationId = "runAgent")
  @PostMapping(value = "", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
  public ResponseEntity<SseEmitter> runAgent(@RequestBody AgUiParameters params) {
    // The response wraps the runner's SseEmitter, through which the answer is sent as server-sent
    // events.
    return runner.runAgent(params);
  }

  @Operation(operationId = "cancelChat")
  @DeleteMapping("")
  public void cancelChat(@RequestBody AgUiParameters params) {
    // The handler returns void, so Spring replies with a 200 status and an empty body.
    runner.cancel(params);
  }

  /**
   * Wraps one agentic chat run in an {@code ai.chat.stream_prompt} span with its duration. The cube
   * name and conversation id are recorded as span attributes; the metric is tagged by cube name
   * only.
   */
  private static boolean observeRun(
      AgUiParameters params, String conversationId, BooleanSupplier run) {
    // The cube name is extracted once and used for both the span attribute and the metric tag, so
    // the two always carry the same value, null included.
    String cubeName = extractCubeName(params);
    // call adapts the BooleanSupplier, and the run's boolean result is returned to the runner as
    // is.
    return Observability.observed("ai.chat.stream_prompt")
        .attr(AiSpanConstants.ATTR_CUBE_NAME, cubeName)
        .attr(ChatSpanConstants.ATTR_AI_CONVERSATION_ID, conversationId)
        .duration()
        .tag(AiMetricConstants.TAG_KEY_CUBE_NAME, cubeName)
        .call(run::getAsBoolean);
  }

  /**
   * Extracts the {@code cubeName} from the AG-UI {@code forwardedProps}. Returns null when absent
   * so a cube-less turn is recorded as such, not as a fabricated cube.
   */
  static @Nullable String extractCubeName(AgUiParameters agUiParameters) {
    // forwardedProps is an untyped Object in the AG-UI parameters, so its shape is checked before
    // any lookup.
    Object forwardedProps = agUiParameters.getForwardedProps();
    // For example, forwardedProps {"cubeName": "Sales"} yields "Sales", while {"cubeName": 42}, a
    // missing key, a non-map value or null forwardedProps all fail a test and fall through to
    // null.
    if (forwardedProps instanceof Map<?, ?> propsMap
        && propsMap.get("cubeName") instanceof String cubeName) {
      return cubeName;
    }
    return null;
  }
}
