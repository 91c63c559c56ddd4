/*
 * Resolves the systemPrompt field of the GraphQL Chat type by delegating to the injected
 * CubeDescriptionsService.
 */
package com.ixdaro.atoti.ai.core.private_.graphql.chat;

import com.ixdaro.ai.chat.private_.properties.CubeDescriptionsService;
import com.ixdaro.atoti.server.base.private_.pivot.graphql.query.GlobalIdentifier;

import lombok.RequiredArgsConstructor;

import org.springframework.graphql.data.method.annotation.SchemaMapping;
import org.springframework.stereotype.Controller;

/**
 * Controller for the type {@code Chat}.
 */
@RequiredArgsConstructor
@Controller
@SchemaMapping(typeName = "Chat")
final class ChatController {

  private final CubeDescriptionsService cubeDescriptionsService;

  @SchemaMapping
  String systemPrompt(GlobalIdentifier.SingleInstance chat) {
    // The chat argument carries no data, so every Chat object gets the same prompt.
    return cubeDescriptionsService.getSystemPrompt();
  }
}
