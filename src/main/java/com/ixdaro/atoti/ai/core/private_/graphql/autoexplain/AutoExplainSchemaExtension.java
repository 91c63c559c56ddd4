package com.ixdaro.atoti.ai.core.private_.graphql.autoexplain;

import com.ixdaro.atoti.server.base.private_.pivot.graphql.GraphqlSchemaExtension;

/**
 * Extension registering the {@code AutoExplain.graphqls} GraphQL schema file.
 */
final class AutoExplainSchemaExtension implements GraphqlSchemaExtension {
  /** {@inheritDoc} */
  @Override
  public String schemaPath() {
    // If the schema file is renamed, this path must change with it.
    return "AutoExplain.graphqls";
  }
}
