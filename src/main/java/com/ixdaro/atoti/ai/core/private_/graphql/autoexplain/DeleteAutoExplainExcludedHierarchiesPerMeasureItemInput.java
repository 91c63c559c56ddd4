/*
 * Arguments of the excluded-hierarchies delete mutation. It has no hierarchy set, because a delete
 * addresses the whole entry of one measure, which the Provider derives from cubeName and
 * measureName.
 */
package com.ixdaro.atoti.ai.core.private_.graphql.autoexplain;

import com.ixdaro.atoti.server.base.private_.pivot.graphql.input.InputUtil;

import org.springframework.graphql.data.ArgumentValue;

/**
 * Input for the {@code deleteAutoExplainExcludedHierarchiesPerMeasureItem} GraphQL mutation.
 */
record DeleteAutoExplainExcludedHierarchiesPerMeasureItemInput(
    String cubeName, ArgumentValue<String> dataModelTransactionId, String measureName)
    implements AutoExplainExcludedHierarchiesPerMeasureItemGlobalIdentifier.Provider {
  DeleteAutoExplainExcludedHierarchiesPerMeasureItemInput {
    // The transaction id is checked by InputUtil when the record is built.
    InputUtil.checkOmittedOrPresent(dataModelTransactionId, "dataModelTransactionId");
  }
}
