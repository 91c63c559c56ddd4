/*
 * Handles the updateChat mutation by writing the system prompt into AiCubeProperties and answering
 * with the single chat identifier.
 */
package com.ixdaro.atoti.ai.core.private_.graphql.chat;

import com.ixdaro.ai.chat.avinternal.properties.AiCubeProperties;
import com.ixdaro.atoti.server.base.private_.pivot.graphql.query.GlobalIdentifier;

import lombok.RequiredArgsConstructor;

import org.springframework.graphql.data.method.annotation.Argument;
import org.springframework.graphql.data.method.annotation.MutationMapping;
import org.springframework.stereotype.Controller;

/**
 * Controller for the field {@code Mutation.updateChat}.
 */
@RequiredArgsConstructor
@Controller
final class UpdateChatController {

  private final AiCubeProperties aiCubeProperties;

  @MutationMapping
  UpdateChatOutput updateChat(@Argument("input") final UpdateChatInput input) {
    // An omitted systemPrompt leaves the property as it is, while an explicit null is passed on to
    // the setter as null.
    if (!input.systemPrompt().isOmitted()) {
      this.aiCubeProperties.setSystemPrompt(input.systemPrompt().value());
    }
    return new UpdateChatOutput(GlobalIdentifier.SINGLE_INSTANCE);
  }
}
