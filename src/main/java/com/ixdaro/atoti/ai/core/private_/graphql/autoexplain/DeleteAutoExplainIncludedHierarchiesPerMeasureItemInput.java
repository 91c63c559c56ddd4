/*
 * Arguments of the included-hierarchies delete mutation. It has no hierarchy set, because a delete
 * addresses the whole entry of one measure, which the Provider derives from cubeName and
 * measureName.
 */
package com.ixdaro.atoti.ai.core.private_.graphql.autoexplain;

import com.ixdaro.atoti.server.base.private_.pivot.graphql.input.InputUtil;

import org.springframework.graphql.data.ArgumentValue;

/**
 * Input for the {@code deleteAutoExplainIncludedHierarchiesPerMeasureItem} GraphQL mutation.
 */
record DeleteAutoExplainIncludedHierarchiesPerMeasureItemInput(
    String cubeName, ArgumentValue<String> dataModelTransactionId, String measureName)
    implements AutoExplainIncludedHierarchiesPerMeasureItemGlobalIdentifier.Provider {
  DeleteAutoExplainIncludedHierarchiesPerMeasureItemInput {
    // The transaction id is checked by InputUtil when the record is built.
    InputUtil.checkOmittedOrPresent(dataModelTransactionId, "dataModelTransactionId");
  }
}
