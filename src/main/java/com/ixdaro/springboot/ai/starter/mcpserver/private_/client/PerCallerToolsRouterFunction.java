package com.ixdaro.springboot.ai.starter.mcpserver.private_.client;

import io.modelcontextprotocol.json.McpJsonDefaults;
import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.spec.HttpHeaders;
import io.modelcontextprotocol.spec.McpSchema;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.springframework.ai.chat.model.ToolContext;
import org.springframework.ai.mcp.McpToolUtils;
import org.springframework.ai.tool.ToolCallback;
import org.springframework.http.MediaType;
import org.springframework.web.servlet.function.HandlerFunction;
import org.springframework.web.servlet.function.RequestPredicate;
import org.springframework.web.servlet.function.RequestPredicates;
import org.springframework.web.servlet.function.RouterFunction;
import org.springframework.web.servlet.function.ServerRequest;
import org.springframework.web.servlet.function.ServerResponse;

/**
 * The MCP server's Streamable HTTP router, serving each caller the tools of the moment: the local
 * tools, and the tools the MCP connections report to this caller when it asks.
 *
 * <p>A {@code tools/list} request, and a {@code tools/call} request for a tool of the connections,
 * are answered here, as JSON, with the connections' tools fetched on the caller's request thread,
 * so under its identity. Every other request, and a call to a local tool, goes to the wrapped
 * router.
 *
 * <p>A caller that is itself an aggregating MCP server ({@link AggregatingServerHeader#isOn}) gets
 * the wrapped router alone, so the local tools only: the tools this server takes from its own
 * connections are not handed on, which keeps two servers connected to each other from listing each
 * other's tools in a loop.
 */
final class PerCallerToolsRouterFunction implements RouterFunction<ServerResponse> {

  private final RouterFunction<ServerResponse> delegate;

  private final RequestPredicate mcpPost;

  private final List<McpSchema.Tool> localTools;

  private final Set<String> localToolNames;

  private final Supplier<List<ToolCallback>> remoteToolCallbacks;

  private final McpJsonMapper jsonMapper = McpJsonDefaults.getMapper();

  /**
   * @param delegate the MCP server's own Streamable HTTP router
   * @param mcpEndpoint the path of the MCP endpoint
   * @param localTools the tools the MCP server itself serves
   * @param remoteToolCallbacks the tools of the MCP connections, fetched on each use
   */
  PerCallerToolsRouterFunction(
      final RouterFunction<ServerResponse> delegate,
      final String mcpEndpoint,
      final List<McpServerFeatures.SyncToolSpecification> localTools,
      final Supplier<List<ToolCallback>> remoteToolCallbacks) {
    this.delegate = delegate;
    this.mcpPost = RequestPredicates.POST(mcpEndpoint);
    this.localTools =
        localTools.stream().map(McpServerFeatures.SyncToolSpecification::tool).toList();
    this.localToolNames =
        this.localTools.stream().map(McpSchema.Tool::name).collect(Collectors.toUnmodifiableSet());
    this.remoteToolCallbacks = remoteToolCallbacks;
  }

  @Override
  public Optional<HandlerFunction<ServerResponse>> route(final ServerRequest request) {
    // Only a POST to the endpoint carries a JSON-RPC request, and an aggregating server is left to
    // the wrapped router.
    if (!mcpPost.test(request) || AggregatingServerHeader.isOn(request)) {
      return delegate.route(request);
    }
    return Optional.of(this::handlePost);
  }

  private ServerResponse handlePost(final ServerRequest request) throws Exception {
    // The body is read once here, and handed on to the wrapped router with a copy of the request.
    final String body = request.body(String.class);
    final ServerRequest replayable = ServerRequest.from(request).body(body).build();

    final McpSchema.JSONRPCRequest toolsRequest = toolsRequestOf(replayable, body);
    if (toolsRequest != null) {
      final Object result =
          McpSchema.METHOD_TOOLS_LIST.equals(toolsRequest.method())
              ? new McpSchema.ListToolsResult(toolsOfTheMoment(), null)
              : callRemoteTool(toolsRequest.params());
      if (result != null) {
        return ServerResponse.ok()
            .contentType(MediaType.APPLICATION_JSON)
            .body(
                jsonMapper.writeValueAsString(
                    McpSchema.JSONRPCResponse.result(toolsRequest.id(), result)));
      }
    }

    final Optional<HandlerFunction<ServerResponse>> handler = delegate.route(replayable);
    return handler.isPresent() ? handler.get().handle(replayable) : ServerResponse.notFound().build();
  }

  /**
   * The request when it is a tools request of an established session, otherwise null: an
   * initialization, a notification, a response, a message that does not parse, or a request
   * without session all go to the wrapped router, which answers them or refuses them.
   */
  private McpSchema.@Nullable JSONRPCRequest toolsRequestOf(
      final ServerRequest request, final String body) {
    if (request.headers().firstHeader(HttpHeaders.MCP_SESSION_ID) == null) {
      return null;
    }
    final McpSchema.JSONRPCMessage message;
    try {
      message = McpSchema.deserializeJsonRpcMessage(jsonMapper, body);
    } catch (final IOException | IllegalArgumentException unreadable) {
      return null;
    }
    return message instanceof McpSchema.JSONRPCRequest jsonRpcRequest
            && (McpSchema.METHOD_TOOLS_LIST.equals(jsonRpcRequest.method())
                || McpSchema.METHOD_TOOLS_CALL.equals(jsonRpcRequest.method()))
        ? jsonRpcRequest
        : null;
  }

  /** The local tools, then the connections' tools whose names no local tool takes. */
  private List<McpSchema.Tool> toolsOfTheMoment() {
    final List<McpSchema.Tool> tools = new ArrayList<>(localTools);
    for (final ToolCallback remoteToolCallback : remoteToolCallbacks.get()) {
      if (!localToolNames.contains(remoteToolCallback.getToolDefinition().name())) {
        tools.add(McpToolUtils.toSyncToolSpecification(remoteToolCallback).tool());
      }
    }
    return tools;
  }

  /**
   * The result of a call to a tool of the connections, or null when the named tool is a local one
   * or none of the moment, which the wrapped router then answers.
   */
  private McpSchema.@Nullable CallToolResult callRemoteTool(final Object params)
      throws IOException {
    final McpSchema.CallToolRequest callToolRequest =
        jsonMapper.convertValue(params, McpSchema.CallToolRequest.class);
    if (localToolNames.contains(callToolRequest.name())) {
      return null;
    }
    final ToolCallback remoteToolCallback =
        remoteToolCallbacks.get().stream()
            .filter(toolCallback -> toolCallback.getToolDefinition().name().equals(callToolRequest.name()))
            .findFirst()
            .orElse(null);
    if (remoteToolCallback == null) {
      return null;
    }

    final Map<String, Object> arguments =
        callToolRequest.arguments() == null ? Map.of() : callToolRequest.arguments();
    // As Spring AI serves a tool callback: its text as the content, or the failure's message as an
    // error result.
    try {
      final String text =
          remoteToolCallback.call(
              jsonMapper.writeValueAsString(arguments), new ToolContext(Map.of()));
      return McpSchema.CallToolResult.builder()
          .content(List.of(new McpSchema.TextContent(text)))
          .isError(false)
          .build();
    } catch (final RuntimeException failure) {
      return McpSchema.CallToolResult.builder()
          .content(List.of(new McpSchema.TextContent(failure.getMessage())))
          .isError(true)
          .build();
    }
  }
}
