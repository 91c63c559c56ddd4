/*
 * Request body holding a conversation id plus optional instruction and cube name.
 */
package com.ixdaro.ai.chat.private_.rest;

import org.jspecify.annotations.Nullable;

public record JsonChatParameters(
    String conversationId, @Nullable String instruction, @Nullable String cubeName) {}
