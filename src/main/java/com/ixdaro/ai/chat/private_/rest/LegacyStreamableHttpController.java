/*
 * Keeps the older v2 chat route alive by forwarding every endpoint to the current
 * StreamableHttpController. Each handler hands its arguments straight to the same-named delegate
 * method and returns its result untouched, so status codes, bodies and streaming match the newer
 * route; only the path and the operation ids differ. The class-level consumes restricts every
 * mapping here to JSON request bodies, the GET disclaimer included.
 */
package com.ixdaro.ai.chat.private_.rest;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

import com.ixdaro.ai.chat.private_.communication.AgUiParameters;
import com.ixdaro.tech.core.api.annotations.AtotiRestController;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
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

/** Delegates to {@link StreamableHttpController}, deprecated since 6.2. */
@Deprecated(since = "6.2")
@AtotiRestController(
    namespace = "/ixdaro/ai",
    versions = LegacyStreamableHttpController.VERSION,
    revision = 2)
@RestController
@RequestMapping(
    value = LegacyStreamableHttpController.LEGACY_CHAT_CONTROLLER,
    consumes = APPLICATION_JSON_VALUE)
@RequiredArgsConstructor
@Tag(name = StreamableHttpController.OPENAPI_TAG)
public class LegacyStreamableHttpController {

  public static final String VERSION = "2";
  /**
   * Resolves to "/ixdaro/ai/rest/v2/chat". VERSION also feeds the annotation's versions, so
   * changing it moves the route and the declared version together.
   */
  public static final String LEGACY_CHAT_CONTROLLER = "/ixdaro/ai/rest/v" + VERSION + "/chat";

  /**
   * The injected current controller holds all of the logic, so chat behaviour is changed there
   * rather than in this class.
   */
  private final StreamableHttpController streamableHttpController;

  /**
   * The "Legacy" suffix keeps these operation ids distinct from the delegate's, since both
   * controllers share one OpenAPI tag.
   */
  @Deprecated(since = "6.2")
  @Operation(operationId = "retrieveConversationIdLegacy")
  @PostMapping("/conversation")
  public ResponseEntity<Map<String, Object>> retrieveConversationId(
      @RequestHeader(
              value = "x-atoti-ui-version",
              required = false)
          @Nullable String uiVersionHeader) {
    // The header is optional; when the client omits it, null is passed on to the delegate.
    return streamableHttpController.retrieveConversationId(uiVersionHeader);
  }

  @Deprecated(since = "6.2")
  @Operation(operationId = "retrieveDisclaimerLegacy")
  @GetMapping("/disclaimer")
  public ResponseEntity<Map<String, Object>> retrieveDisclaimer() {
    return streamableHttpController.retrieveDisclaimer();
  }

  @Deprecated(since = "6.2")
  @Operation(operationId = "deleteChatLegacy")
  @DeleteMapping("/conversation")
  public ResponseEntity<String> deleteChat(@RequestBody JsonChatParameters jsonChatParameters) {
    // The whole body is forwarded, although the delegate reads only its conversationId.
    return streamableHttpController.deleteChat(jsonChatParameters);
  }

  /**
   * An empty value maps this POST to the base path itself, and produces restricts it to clients
   * that accept text/event-stream.
   */
  @Deprecated(since = "6.2")
  @Operation(operationId = "runAgentLegacy")
  @PostMapping(value = "", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
  public ResponseEntity<SseEmitter> runAgent(@RequestBody AgUiParameters params) {
    return streamableHttpController.runAgent(params);
  }

  /**
   * A DELETE on the base path cancels a run, unlike a DELETE on /conversation, which deletes the
   * conversation; both read a JSON body.
   */
  @Deprecated(since = "6.2")
  @Operation(operationId = "cancelChatLegacy")
  @DeleteMapping("")
  public void cancelChat(@RequestBody AgUiParameters params) {
    streamableHttpController.cancelChat(params);
  }
}
