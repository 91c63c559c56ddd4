/*
 * Supplies Chat.graphqls as the schema path of the chat GraphqlSchemaExtension bean.
 */
package com.ixdaro.atoti.ai.core.private_.graphql.chat;

import com.ixdaro.atoti.server.base.private_.pivot.graphql.GraphqlSchemaExtension;

final class ChatSchemaExtension implements GraphqlSchemaExtension {

  @Override
  public String schemaPath() {
    return "Chat.graphqls";
  }
}
