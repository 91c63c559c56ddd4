package com.ixdaro.ai.chat.private_.toolbox;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * The chat as its users call it, as the example user or with a given {@code Authorization}: a conversation, then runs
 * whose prompt asks the stand-in model for tools ({@code call <tool> <json>} lines), after a search for them (tool
 * search is on behind the gate), answering the results each tool gave in the AG-UI stream.
 */
public final class ChatToolRuns {

	private static final JsonMapper JSON = JsonMapper.builder().build();
	private static final String CHAT = "/ixdaro/ai/chat/rest/v1";
	private static final Pattern CALL = Pattern.compile("^call (\\S+)", Pattern.MULTILINE);

	private final HttpClient http = HttpClient.newHttpClient();
	private final String base;
	private final String authorization;

	public ChatToolRuns(final int port) {
		this(port, "Basic " + Base64.getEncoder().encodeToString("user:user".getBytes(StandardCharsets.UTF_8)));
	}

	public ChatToolRuns(final int port, final String authorization) {
		this.base = "http://127.0.0.1:" + port;
		this.authorization = authorization;
	}

	/** A new conversation for a UI of this version ({@code null} for none); its id. */
	public String conversation(final String uiVersion) throws IOException, InterruptedException {
		final HttpRequest.Builder request = post(CHAT + "/conversation", "{}");
		if (uiVersion != null) {
			request.header("x-atoti-ui-version", uiVersion);
		}
		return JSON.readTree(send(request)).get("conversationId").asString();
	}

	/** Runs the prompt in the conversation; the content of each tool result by tool name, in call order. */
	public Map<String, String> toolResults(final String conversationId, final String prompt)
			throws IOException, InterruptedException {
		final String search = CALL.matcher(prompt).results().map(call -> call.group(1)).collect(Collectors.joining(" "));
		final String body = JSON.writeValueAsString(Map.of("threadId", conversationId, "messages", new Object[] {
				Map.of("id", "m1", "role", "user", "content", "call toolSearchTool {\"query\":\"" + search + "\"}\n" + prompt)}));
		final Map<String, String> toolNames = new HashMap<>();
		final Map<String, String> results = new LinkedHashMap<>();
		for (final String line : send(post(CHAT, body)).split("\n")) {
			if (!line.startsWith("data:")) {
				continue;
			}
			final JsonNode event = JSON.readTree(line.substring("data:".length()));
			switch (event.get("type").asString()) {
				case "TOOL_CALL_START" -> toolNames.put(event.get("toolCallId").asString(), event.get("toolCallName").asString());
				case "TOOL_CALL_RESULT" -> results.put(toolNames.get(event.get("toolCallId").asString()), event.get("content").asString());
				default -> { }
			}
		}
		return results;
	}

	private HttpRequest.Builder post(final String path, final String body) {
		return HttpRequest.newBuilder(URI.create(base + path))
				.header("Authorization", authorization)
				.header("Content-Type", "application/json")
				.header("Accept", "text/event-stream, application/json")
				.POST(HttpRequest.BodyPublishers.ofString(body));
	}

	private String send(final HttpRequest.Builder request) throws IOException, InterruptedException {
		return http.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
	}
}
