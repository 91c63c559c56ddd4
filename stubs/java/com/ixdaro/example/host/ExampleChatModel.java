// Stand-in for the LLM (no model can be served here): a plain ChatModel that calls the tools a prompt asks for.
package com.ixdaro.example.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.messages.Message;
import org.springframework.ai.chat.messages.MessageType;
import org.springframework.ai.chat.messages.ToolResponseMessage;
import org.springframework.ai.chat.model.ChatModel;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.chat.model.Generation;
import org.springframework.ai.chat.prompt.ChatOptions;
import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.ai.model.tool.ToolCallingChatOptions;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * Answers a prompt as an LLM with tools would, without a model: each line {@code call <toolName>
 * <json arguments>} of the user's last prompt whose tool the request offers, and that was not yet called in this
 * turn, becomes a tool call; when none is left, the answer is made from the last tool results, if any; otherwise the
 * answer repeats the prompt.
 */
public class ExampleChatModel implements ChatModel {

	private static final Pattern CALL = Pattern.compile("^\\s*call\\s+(\\S+)\\s*(\\{.*})?\\s*$", Pattern.MULTILINE);
	private static final JsonMapper MAPPER = JsonMapper.builder().build();

	/** Tool-calling options, so that the chat client hands the request's tools on to the model. */
	@Override
	public ChatOptions getOptions() {
		return ToolCallingChatOptions.builder().build();
	}

	@Override
	public ChatResponse call(final Prompt prompt) {
		final List<Message> messages = prompt.getInstructions();
		int lastUser = messages.size() - 1;
		while (lastUser >= 0 && messages.get(lastUser).getMessageType() != MessageType.USER) {
			lastUser--;
		}
		final String userText = lastUser < 0 ? "" : promptOf(messages.get(lastUser).getText());
		final Set<String> called = messages.subList(lastUser + 1, messages.size()).stream()
				.filter(AssistantMessage.class::isInstance)
				.flatMap(message -> ((AssistantMessage) message).getToolCalls().stream())
				.map(AssistantMessage.ToolCall::name)
				.collect(Collectors.toSet());
		final Set<String> offered = prompt.getOptions() instanceof ToolCallingChatOptions options
						&& options.getToolCallbacks() != null
				? options.getToolCallbacks().stream().map(c -> c.getToolDefinition().name()).collect(Collectors.toSet())
				: Set.of();
		final List<AssistantMessage.ToolCall> calls = new ArrayList<>();
		final Matcher matcher = CALL.matcher(userText);
		while (matcher.find()) {
			if (offered.contains(matcher.group(1)) && !called.contains(matcher.group(1))) {
				calls.add(new AssistantMessage.ToolCall("call-" + UUID.randomUUID(), "function", matcher.group(1),
						matcher.group(2) == null ? "{}" : matcher.group(2)));
			}
		}
		if (!calls.isEmpty()) {
			return answer(AssistantMessage.builder().content("").toolCalls(calls).build());
		}
		if (messages.getLast() instanceof ToolResponseMessage toolResponses) {
			return answer(AssistantMessage.builder()
					.content(toolResponses.getResponses().stream()
							.map(response -> response.name() + ": " + response.responseData())
							.collect(Collectors.joining("\n")))
					.build());
		}
		return answer(new AssistantMessage("You asked: " + userText));
	}

	/** The user's prompt: the {@code prompt} field of a JSON turn, else the text itself. */
	private static String promptOf(final String text) {
		if (text != null && text.strip().startsWith("{")) {
			try {
				final JsonNode node = MAPPER.readTree(text);
				if (node.hasNonNull("prompt")) {
					return node.get("prompt").asString();
				}
			} catch (final RuntimeException e) {
				return text;
			}
		}
		return text == null ? "" : text;
	}

	private static ChatResponse answer(final AssistantMessage message) {
		return new ChatResponse(List.of(new Generation(message)));
	}
}
