/*
 * Runs chat prompts through ChatToolRuns and checks the results of two tools that only the chat
 * offers. runAutoExplain stores a run whose key is cut out of its summary, and
 * getAutoExplainPagePayload answers that run's page only when the conversation was opened with a
 * UI version header of 5.2.28; 5.2.27 gets no result. clearHistory is checked against the
 * conversation's chat memory afterwards.
 */
package com.ixdaro.ai.chat.private_.toolbox;

import static org.assertj.core.api.Assertions.assertThat;

import com.ixdaro.example.host.LicensedHostTest;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.ai.chat.memory.ChatMemory;
import org.springframework.ai.chat.messages.Message;
import org.springframework.ai.chat.messages.MessageType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/** The tools only the chat offers: the AutoExplain page payload (from UI 5.2.28 on) and clearing the history. */
@LicensedHostTest
class ChatOnlyToolsTest {

	/**
	 * The trailing backslashes join the text block into one line, so the call pattern of
	 * ChatToolRuns finds runAutoExplain once and searches for it.
	 */
	private static final String RUN_AUTO_EXPLAIN = """
			call runAutoExplain {"cubeName": "Sales", "measureToCompare": {"name": "Sales"}, "membersToCompare": ["2023", "2024"], \
			"levelToCompare": {"dimensionName": "Time", "hierarchyName": "Time", "levelName": "Year"}, "identifiedMembers": [], \
			"mdxFilterQuery": "", "contributionTables": false}""";

	@LocalServerPort
	private int port;

	@Autowired
	private ChatMemory chatMemory;

	@ParameterizedTest
	@CsvSource({"5.2.28, true", "5.2.27, false"})
	void getAutoExplainPagePayloadAnswersAStoredRunsPageFromUi5_2_28(final String uiVersion, final boolean offered)
			throws Exception {
		final ChatToolRuns chat = new ChatToolRuns(port);
		final String conversationId = chat.conversation(uiVersion);
		// The summary is the tool's JSON text, a quoted string that begins with "resultKey=".
		final String summary = chat.toolResults(conversationId, RUN_AUTO_EXPLAIN).get("runAutoExplain");
		// The regex skips the opening quote, keeps what follows "resultKey=" up to the first
		// backslash or quote, and drops the rest across lines. For example, a summary of
		// "resultKey=K" followed by an escaped \n and more text yields K.
		final String resultKey = summary.replaceAll("(?s)^\"resultKey=([^\\\\\"]+).*", "$1");

		final Map<String, String> results = chat.toolResults(conversationId,
				"call getAutoExplainPagePayload {\"resultKey\": \"" + resultKey + "\"}");

		// For 5.2.27 the tool is not offered, so its call gives no TOOL_CALL_RESULT and no map
		// entry.
		assertThat(results.containsKey("getAutoExplainPagePayload")).isEqualTo(offered);
		if (offered) {
			final JsonNode payload = JsonMapper.builder().build().readTree(results.get("getAutoExplainPagePayload"));
			assertThat(payload.get("result").has("summary")).isFalse();
			assertThat(payload.get("result").has("highlightedTuples")).isTrue();
			// The second compared member, 2024, is described by its caption path from AllMember
			// down.
			assertThat(payload.at("/params/membersToCompare/1/captionPath").toString()).isEqualTo("[\"AllMember\",\"2024\"]");
			// serverUrl is the host's own address and port, as the client reached it.
			assertThat(payload.get("serverUrl").asString()).isEqualTo("http://127.0.0.1:" + port);
		}
	}

	@Test
	void clearHistoryEmptiesTheConversationsMemory() throws Exception {
		final ChatToolRuns chat = new ChatToolRuns(port);
		final String conversationId = chat.conversation(null);
		// A first run fills the memory with a user message and an answer.
		chat.toolResults(conversationId, "remember this");

		// The tool's result is the JSON string "FOUND".
		assertThat(chat.toolResults(conversationId, "call clearHistory {}")).containsEntry("clearHistory", "\"FOUND\"");
		// Only the answer given after the tool cleared the memory is left.
		assertThat(chatMemory.get(conversationId)).extracting(Message::getMessageType).containsExactly(MessageType.ASSISTANT);
	}
}
