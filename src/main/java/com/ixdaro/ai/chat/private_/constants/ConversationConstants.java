package com.ixdaro.ai.chat.private_.constants;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Holds string keys for conversation data and the UI version header. The private constructor stops
 * instantiation, so members are only used statically. Renaming a value changes the key that
 * readers of that data must match.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class ConversationConstants {
    /** Key for the conversation id. */
    public static final String CONVERSATION_ID = "conversationId";

    /** Header name for the UI version. */
    public static final String UI_VERSION_HEADER = "x-atoti-ui-version";

    /** Key of the disclaimer element. */
    public static final String DISCLAIMER_KEY = "disclaimer";

    /** Prefix used for tool call identifiers. */
    public static final String TOOL_CALL_ID_PREFIX = "toolCall-";

    /** Prefix used for tool result message identifiers. */
    public static final String TOOL_RESULT_MESSAGE_ID_PREFIX = "msg-tool-result-";

    /** Step type emitted while the prompt is being processed. */
    public static final String STEP_PROCESS_PROMPT = "processing_prompt";

    /** JSON field: cube name. */
    public static final String CUBE_NAME_KEY = "cubeName";

    /** JSON field: prompt. */
    public static final String PROMPT_KEY = "prompt";

    /** Key for the conversation summary. */
    public static final String SUMMARY_KEY = "summary";
}
