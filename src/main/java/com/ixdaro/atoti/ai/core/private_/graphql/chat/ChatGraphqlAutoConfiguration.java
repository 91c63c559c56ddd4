/*
 * Spring Boot auto-configuration that, under the license condition on the class, imports the three
 * chat controllers and registers the schema extension for their GraphQL types.
 */
package com.ixdaro.atoti.ai.core.private_.graphql.chat;

import com.ixdaro.ai.common.private_.license.ConditionalOnAiEssentialsLicense;
import com.ixdaro.atoti.server.base.private_.pivot.graphql.GraphqlSchemaExtension;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

@AutoConfiguration
@ConditionalOnAiEssentialsLicense
@Import({QueryController.class, ChatController.class, UpdateChatController.class})
final class ChatGraphqlAutoConfiguration {

  @Bean
  GraphqlSchemaExtension chatSchemaExtension() {
    return new ChatSchemaExtension();
  }
}
