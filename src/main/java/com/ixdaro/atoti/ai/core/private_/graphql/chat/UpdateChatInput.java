package com.ixdaro.atoti.ai.core.private_.graphql.chat;

import org.springframework.graphql.data.ArgumentValue;

/** Input type for {@link UpdateChatController}; an explicit null systemPrompt restores the default prompt. */
record UpdateChatInput(ArgumentValue<String> systemPrompt) {}
