package com.ixdaro.ai.chat.private_.observability;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Metric names are dot-separated lowercase segments. Renaming one starts a new series, so queries
 * on the old name stop receiving data. The private constructor blocks instantiation.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class ChatMetricConstants {
    // --- User-prompt lifecycle + conversation store -----------------

    /** Counter: conversations created. */
    public static final String METRIC_CHAT_CONVERSATIONS_CREATED = "ai.chat.conversations.created";

    /**
     * Counter: a conversation deletion that found no entry.
     */
    public static final String METRIC_CHAT_CONVERSATIONS_DELETE_NOT_FOUND =
            "ai.chat.conversations.delete.not_found";

    /** Gauge: conversations currently in the store. */
    public static final String METRIC_CHAT_CONVERSATIONS_ACTIVE = "ai.chat.conversations.active";

    /** Counter: actual deletions. */
    public static final String METRIC_CHAT_CONVERSATIONS_DELETED = "ai.chat.conversations.deleted";

    /** Counter: prompt retries. */
    public static final String METRIC_CHAT_PROMPT_RETRIES = "ai.chat.prompt.retries";
}
