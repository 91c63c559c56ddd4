package com.ixdaro.springboot.ai.starter.mcpserver.private_;

import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.client.transport.HttpClientStreamableHttpTransport;
import io.modelcontextprotocol.spec.McpSchema;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.json.JsonMapper;

/** The MCP server at {@code /mcp} as its users call it: the MCP Java SDK client, as the example user. */
public final class McpUserClient {

	private static final JsonMapper JSON = JsonMapper.builder().build();

	private McpUserClient() {}

	/** An initialized client of the host on this port, authenticated as user/user. */
	public static McpSyncClient connect(final int port) {
		return connect(port, basic("user:user"));
	}

	/** An initialized client of the host on this port that sends this {@code Authorization} and these headers (true). */
	public static McpSyncClient connect(final int port, final String authorization, final String... extraHeaders) {
		final McpSyncClient client = McpClient.sync(HttpClientStreamableHttpTransport.builder("http://127.0.0.1:" + port)
						.httpRequestCustomizer((request, method, uri, body, context) -> {
							request.header("Authorization", authorization);
							for (final String header : extraHeaders) {
								request.header(header, "true");
							}
						})
						.build())
				.requestTimeout(Duration.ofSeconds(30)).build();
		client.initialize();
		return client;
	}

	/** The HTTP basic {@code Authorization} of {@code user:password}. */
	public static String basic(final String userAndPassword) {
		return "Basic " + Base64.getEncoder().encodeToString(userAndPassword.getBytes(StandardCharsets.UTF_8));
	}

	/** Calls the tool with arguments given as JSON. */
	public static McpSchema.CallToolResult call(final McpSyncClient client, final String tool, final String arguments) {
		return client.callTool(new McpSchema.CallToolRequest(tool, JSON.readValue(arguments, new TypeReference<Map<String, Object>>() {})));
	}

	/** The text the tool answered, prefixed with {@code error: } when the call failed. */
	public static String answer(final McpSyncClient client, final String tool, final String arguments) {
		final McpSchema.CallToolResult result = call(client, tool, arguments);
		final String text = ((McpSchema.TextContent) result.content().getFirst()).text();
		return Boolean.TRUE.equals(result.isError()) ? "error: " + text : text;
	}
}
