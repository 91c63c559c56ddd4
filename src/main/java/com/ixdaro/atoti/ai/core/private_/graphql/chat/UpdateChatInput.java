package com.ixdaro.atoti.ai.core.private_.graphql.chat;

import com.ixdaro.atoti.server.base.private_.pivot.graphql.input.InputUtil;

import org.springframework.graphql.data.ArgumentValue;

/** Input type for {@link UpdateChatController}. */
record UpdateChatInput(ArgumentValue<String> systemPrompt) {

  /**
   * Runs at construction, before the controller reads the argument.
   */
  UpdateChatInput {
    InputUtil.checkOmittedOrPresent(systemPrompt, "systemPrompt");
  }
}
