/*
 * Reads the chat's system prompt over GraphQL and checks that its default is the two prompt
 * resources joined by a newline. It then sets a new prompt, runs a chat through the REST API and
 * captures the prompt the spied ChatModel received. Setting null brings the default back. The
 * finally resets AiCubeProperties, so the shared context keeps the default prompt for other tests
 * even when an assertion fails.
 */
package com.ixdaro.atoti.ai.core.private_.graphql.chat;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.verify;

import com.ixdaro.ai.chat.avinternal.properties.AiCubeProperties;
import com.ixdaro.ai.chat.private_.rest.ChatRequests;
import com.ixdaro.ai.chat.private_.rest.SpiedModelHostTest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.ai.chat.model.ChatModel;
import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestClient;

import tools.jackson.databind.JsonNode;

/** The chat's system prompt read and changed over GraphQL. */
@SpiedModelHostTest
class ChatGraphqlTest {

	@LocalServerPort
	private int port;

	@Autowired
	private ChatModel chatModel;

	@Autowired
	private AiCubeProperties aiCubeProperties;

	@Test
	void theSystemPromptIsReadAndChangedForTheNextRun() throws IOException {
		// The default is prompt.txt, a newline, then additional_analysis_guidance.txt, read as
		// UTF-8 from the classpath.
		final String defaultPrompt = text("prompts/prompt.txt") + "\n" + text("prompts/additional_analysis_guidance.txt");
		assertThat(graphql("{ chat { systemPrompt } }").at("/data/chat/systemPrompt").asString()).isEqualTo(defaultPrompt);
		try {
			assertThat(graphql("mutation { updateChat(input: {systemPrompt: \"Answer in French.\"}) { chat { systemPrompt } } }")
					.at("/data/updateChat/chat/systemPrompt").asString()).isEqualTo("Answer in French.");
			final ChatRequests chat = new ChatRequests(port);
			// runToEnd returns when the run is over, so the model call is already recorded before
			// verify looks for it.
			chat.runToEnd(ChatRequests.V1, ChatRequests.userRun(chat.open(ChatRequests.V1), "hello", ""));
			final ArgumentCaptor<Prompt> prompt = ArgumentCaptor.forClass(Prompt.class);
			// A run may call the model more than once; getValue gives the last captured prompt,
			// which must carry the new system message.
			verify(chatModel, atLeastOnce()).call(prompt.capture());
			assertThat(prompt.getValue().getSystemMessage().getText()).isEqualTo("Answer in French.");

			// A null prompt brings back the default that the first query read.
			assertThat(graphql("mutation { updateChat(input: {systemPrompt: null}) { chat { systemPrompt } } }")
					.at("/data/updateChat/chat/systemPrompt").asString()).isEqualTo(defaultPrompt);
		} finally {
			aiCubeProperties.setSystemPrompt(null);
		}
	}

	private JsonNode graphql(final String query) {
		// Unlike exchange, retrieve throws on an error status. The body is parsed with
		// ChatRequests.JSON so the tests can read paths such as /data/chat/systemPrompt.
		return ChatRequests.JSON.readTree(RestClient.create("http://127.0.0.1:" + port).post().uri("/graphql")
				.headers(headers -> headers.setBasicAuth("user", "user"))
				.contentType(MediaType.APPLICATION_JSON).body(Map.of("query", query))
				.retrieve().body(String.class));
	}

	private static String text(final String path) throws IOException {
		return new ClassPathResource(path).getContentAsString(StandardCharsets.UTF_8);
	}
}
