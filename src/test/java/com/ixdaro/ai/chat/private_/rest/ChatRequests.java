package com.ixdaro.ai.chat.private_.rest;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/** Calls the chat endpoints of a started host as its UI does, as user/user: JSON in, JSON or SSE events out. */
public final class ChatRequests {

	public static final String V1 = "/ixdaro/ai/chat/rest/v1";

	public static final JsonMapper JSON = JsonMapper.builder().build();

	private final HttpClient http = HttpClient.newHttpClient();

	private final String base;

	public ChatRequests(final int port) {
		this.base = "http://127.0.0.1:" + port;
	}

	public HttpResponse<String> send(final String method, final String path, final String body, final String... headers) {
		return call(request(method, path, body, headers), HttpResponse.BodyHandlers.ofString());
	}

	/** Opens a conversation at the given base path and answers its id. */
	public String open(final String basePath, final String... headers) {
		return JSON.readTree(send("POST", basePath + "/conversation", "{}", headers).body()).get("conversationId").asString();
	}

	/** Posts a run and answers its SSE events as they come. */
	public Iterator<JsonNode> run(final String path, final String body) {
		final Stream<String> lines = call(request("POST", path, body), HttpResponse.BodyHandlers.ofLines()).body();
		return lines.filter(line -> line.startsWith("data:")).map(line -> JSON.readTree(line.substring(5))).iterator();
	}

	/** Posts a run and answers all its SSE events once the stream has ended. */
	public List<JsonNode> runToEnd(final String path, final String body) {
		final List<JsonNode> events = new ArrayList<>();
		run(path, body).forEachRemaining(events::add);
		return events;
	}

	/** The body of a run whose last message is the user's text, with more JSON fields appended. */
	public static String userRun(final String threadId, final String text, final String moreFields) {
		return "{\"threadId\":" + quote(threadId) + ",\"messages\":[{\"id\":\"m1\",\"role\":\"user\",\"content\":"
				+ quote(text) + "}]" + moreFields + "}";
	}

	public static String quote(final String text) {
		return JSON.writeValueAsString(text);
	}

	private HttpRequest request(final String method, final String path, final String body, final String... headers) {
		final HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(base + path))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("user:user".getBytes(StandardCharsets.UTF_8)))
				.header("Content-Type", "application/json")
				.header("Accept", "text/event-stream, application/json")
				.method(method, body.isEmpty() ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		for (int i = 0; i < headers.length; i += 2) {
			builder.header(headers[i], headers[i + 1]);
		}
		return builder.build();
	}

	private <T> HttpResponse<T> call(final HttpRequest request, final HttpResponse.BodyHandler<T> handler) {
		try {
			return http.send(request, handler);
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		} catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException(e);
		}
	}
}
