/*
 * Defines the OpenTelemetry span names for chat tracing and the string attribute keys that tag
 * those spans with a conversation id and a tool name.
 */
package com.ixdaro.ai.chat.private_.observability;

import io.opentelemetry.api.common.AttributeKey;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class ChatSpanConstants {

    // --- Span names ---
    /**
     * Synchronous user-prompt span.
     */
    public static final String SPAN_CHAT_PROMPT = "ai.chat.prompt";

    /**
     * This is the streaming counterpart of the synchronous prompt span. The values share the
     * ai.chat prefix with the tool span.
     */
    public static final String SPAN_CHAT_STREAM_PROMPT = "ai.chat.stream_prompt";
    public static final String SPAN_CHAT_TOOL = "ai.chat.tool";

    // --- Attribute keys ---
    public static final AttributeKey<String> ATTR_AI_CONVERSATION_ID =
            AttributeKey.stringKey("gen_ai.conversation.id");
    public static final AttributeKey<String> ATTR_TOOL_NAME =
            AttributeKey.stringKey("gen_ai.tool.name");
}
