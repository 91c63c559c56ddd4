/*
 * Drives a started host's chat endpoints as the example user and checks, through each run's SSE
 * events, a tool that the client declares in the run body. Such a run pauses until a second POST
 * answers the tool call, and an error answer, a cancel or deleting the conversation each ends it
 * in its own way. The prompt the spied ChatModel receives is also read. The stream from
 * ChatRequests.run is read lazily, so a test can send other requests while a run is still open,
 * and next skips events until the type it looks for.
 */
package com.ixdaro.ai.chat.private_.rest;

import static com.ixdaro.ai.chat.private_.rest.ChatRequests.V1;
import static com.ixdaro.ai.chat.private_.rest.ChatRequests.userRun;
import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.verify;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.ai.chat.memory.ChatMemory;
import org.springframework.ai.chat.model.ChatModel;
import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

import tools.jackson.databind.JsonNode;

/** Runs that wait for a client (UI) tool, and what the model is sent. */
@SpiedModelHostTest
class ClientToolRunTest {

	/** The client tool is only offered once a search found it. */
	private static final String SEARCH = "call toolSearchTool {\"query\":\"chart\"}\n";

	/**
	 * Appended as extra JSON fields through userRun's moreFields: a tools array declaring
	 * showChart with one string parameter, title. The answering POST in the first test sends it
	 * again.
	 */
	private static final String TOOLS = ",\"tools\":[{\"name\":\"showChart\",\"description\":\"Shows a chart\","
			+ "\"parameters\":{\"type\":\"object\",\"properties\":{\"title\":{\"type\":\"string\"}}}}]";

	@LocalServerPort
	private int port;

	@Autowired
	private ChatModel chatModel;

	@Autowired
	private ChatMemory chatMemory;

	private ChatRequests chat;

	@BeforeEach
	void setUp() {
		// Built per test because the random port is only injected into the test instance.
		chat = new ChatRequests(port);
	}

	@Test
	void aClientToolCallWaitsForTheAnswerOfASecondPost() {
		final String id = chat.open(V1);
		// SEARCH comes first so that the search has offered showChart before the call line asks
		// for it.
		final Iterator<JsonNode> stream = chat.run(V1, userRun(id, SEARCH + "call showChart {\"title\":\"Sales\"}", TOOLS));
		assertThat(next(stream, "TOOL_CALL_START").get("toolCallName").asString()).isEqualTo("showChart");
		// Kept for its toolCallId, which the answering tool message must echo.
		final JsonNode end = next(stream, "TOOL_CALL_END");

		// While the first run waits, another user run on the same thread is refused with a single
		// event whose code is 409.
		assertThat(chat.runToEnd(V1, userRun(id, "hello", TOOLS))).singleElement()
				.satisfies(error -> assertThat(error.get("code").asString()).isEqualTo("409"));
		// A role "tool" message carrying the waiting call's toolCallId answers it; this POST's own
		// stream has no events, because the result goes to the waiting stream.
		assertThat(chat.runToEnd(V1, "{\"threadId\":\"" + id + "\",\"messages\":[{\"id\":\"m2\",\"role\":\"tool\","
				+ "\"toolCallId\":\"" + end.get("toolCallId").asString() + "\",\"content\":\"chart shown\"}]" + TOOLS + "}")).isEmpty();

		final List<JsonNode> rest = new ArrayList<>();
		stream.forEachRemaining(rest::add);
		// The waiting stream then resumes from the tool result to RUN_FINISHED and ends, so
		// containsExactly sees every remaining event.
		assertThat(rest).extracting(event -> event.get("type").asString()).containsExactly("TOOL_CALL_RESULT",
				"TEXT_MESSAGE_START", "TEXT_MESSAGE_CONTENT", "TEXT_MESSAGE_END", "STEP_FINISHED", "RUN_FINISHED");
		assertThat(rest.getFirst().get("content").asString()).isEqualTo("chart shown");
		// Index 2 is TEXT_MESSAGE_CONTENT, and its delta is the tool name followed by the tool's
		// content.
		assertThat(rest.get(2).get("delta").asString()).isEqualTo("showChart: chart shown");
	}

	@Test
	void aClientToolThatNoSearchFoundIsNotCalled() {
		final String id = chat.open(V1);
		// Without the SEARCH line the tool is never offered, so no call starts, yet the run still
		// finishes.
		assertThat(chat.runToEnd(V1, userRun(id, "call showChart {}", TOOLS)))
				.extracting(event -> event.get("type").asString()).doesNotContain("TOOL_CALL_START").contains("RUN_FINISHED");
	}

	@Test
	void aClientToolErrorReachesTheStreamAndTheModel() {
		final String id = chat.open(V1);
		final Iterator<JsonNode> stream = chat.run(V1, userRun(id, SEARCH + "call showChart {}", TOOLS));
		final String toolCallId = next(stream, "TOOL_CALL_END").get("toolCallId").asString();

		// The tool answer carries an error field and empty content.
		chat.runToEnd(V1, "{\"threadId\":\"" + id + "\",\"messages\":[{\"id\":\"m2\",\"role\":\"tool\",\"toolCallId\":\""
				+ toolCallId + "\",\"content\":\"\",\"error\":\"no chart here\"}]}");

		// The error text reaches the stream prefixed with "Error: ", and the model's reply repeats
		// it.
		assertThat(next(stream, "TOOL_CALL_RESULT").get("content").asString()).isEqualTo("Error: no chart here");
		assertThat(next(stream, "TEXT_MESSAGE_CONTENT").get("delta").asString()).isEqualTo("showChart: Error: no chart here");
		assertThat(next(stream, "RUN_FINISHED")).isNotNull();
	}

	@Test
	void aCancelEndsTheRunningPromptWithItsRunError() {
		final String id = chat.open(V1);
		final Iterator<JsonNode> stream = chat.run(V1, userRun(id, SEARCH + "call showChart {}", TOOLS));
		next(stream, "TOOL_CALL_END");

		// A DELETE on the run path with the threadId cancels the waiting run.
		assertThat(chat.send("DELETE", V1, "{\"threadId\":\"" + id + "\"}").statusCode()).isEqualTo(200);

		final JsonNode error = next(stream, "RUN_ERROR");
		assertThat(error.get("code").asString()).isEqualTo("408");
		assertThat(error.get("message").asString()).isEqualTo("Task cancelled by user");
		// RUN_ERROR is the last event of the cancelled run.
		assertThat(stream.hasNext()).isFalse();
	}

	@Test
	void deletingTheConversationEndsItsWaitingRunAndForgetsIt() throws InterruptedException {
		final String id = chat.open(V1);
		final Iterator<JsonNode> stream = chat.run(V1, userRun(id, SEARCH + "call showChart {}", TOOLS));
		next(stream, "TOOL_CALL_END");

		chat.send("DELETE", V1 + "/conversation", "{\"conversationId\":\"" + id + "\"}");

		// Deleting the conversation ends the waiting stream with no further event.
		assertThat(stream.hasNext()).isFalse();
		// Waits half a second before chat memory for the id is read.
		Thread.sleep(500);
		assertThat(chatMemory.get(id)).isEmpty();
	}

	@Test
	void theCubeNameOfTheForwardedPropsReachesThePrompt() {
		final String id = chat.open(V1);
		chat.runToEnd(V1, userRun(id, "hello", ",\"forwardedProps\":{\"cubeName\":\"Sales\"}"));

		final ArgumentCaptor<Prompt> prompt = ArgumentCaptor.forClass(Prompt.class);
		// The captor keeps each prompt passed to call, and getValue answers the last of them.
		verify(chatModel, atLeastOnce()).call(prompt.capture());
		// The user message is JSON that puts the prompt text beside the forwarded cubeName.
		final JsonNode turn = ChatRequests.JSON.readTree(prompt.getValue().getUserMessage().getText());
		assertThat(turn.get("prompt").asString()).isEqualTo("hello");
		assertThat(turn.get("cubeName").asString()).isEqualTo("Sales");
	}

	/**
	 * Consumes events up to and including the first one of the given type, so any events skipped
	 * on the way are lost to later calls.
	 */
	private static JsonNode next(final Iterator<JsonNode> stream, final String type) {
		while (stream.hasNext()) {
			final JsonNode event = stream.next();
			if (event.get("type").asString().equals(type)) {
				return event;
			}
		}
		// Reached only when the stream ends first, which fails the test instead of blocking or
		// returning null.
		throw new AssertionError("The stream ended before a " + type + " event");
	}
}
