/*
 * Resolves Query.chat to the single chat instance only when ChatProperties reports chat as enabled
 * and a ChatModel bean exists. Otherwise it returns an empty Optional, which Spring GraphQL
 * returns as null.
 */
package com.ixdaro.atoti.ai.core.private_.graphql.chat;

import com.ixdaro.ai.chat.private_.properties.ChatProperties;
import com.ixdaro.atoti.server.base.private_.pivot.graphql.query.GlobalIdentifier;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.ai.chat.model.ChatModel;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.graphql.data.method.annotation.SchemaMapping;
import org.springframework.stereotype.Controller;

/**
 * Controller for the field {@code Query.chat}.
 */
@RequiredArgsConstructor
@Controller
@SchemaMapping(typeName = "Query")
final class QueryController {

  /**
   * Held as an ObjectProvider so that a missing ChatModel bean doesn't fail construction; it is
   * looked up again on each call.
   */
  private final ObjectProvider<ChatModel> chatModel;
  private final ChatProperties chatProperties;

  @SchemaMapping
  Optional<GlobalIdentifier.SingleInstance> chat() {
    return chatProperties.isEnabled() && this.chatModel.getIfAvailable() != null
        ? Optional.of(GlobalIdentifier.SINGLE_INSTANCE)
        : Optional.empty();
  }
}
