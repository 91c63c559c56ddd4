/*
 * Arguments of the excluded-hierarchies create mutation. Through the Provider it derives the item
 * identifier from cubeName and measureName, and it carries the hierarchy set to store.
 */
package com.ixdaro.atoti.ai.core.private_.graphql.autoexplain;

import com.ixdaro.atoti.server.base.private_.pivot.graphql.input.InputUtil;
import com.ixdaro.atoti.server.base.private_.pivot.graphql.query.hierarchy.HierarchyIdentifier;

import java.util.Collections;
import java.util.Set;

import org.springframework.graphql.data.ArgumentValue;

/**
 * Input for the {@code createAutoExplainExcludedHierarchiesPerMeasureItem} GraphQL mutation.
 */
record CreateAutoExplainExcludedHierarchiesPerMeasureItemInput(
    String cubeName,
    ArgumentValue<String> dataModelTransactionId,
    Set<HierarchyIdentifier> hierarchyIdentifiers,
    String measureName)
    implements AutoExplainExcludedHierarchiesPerMeasureItemGlobalIdentifier.Provider {
  CreateAutoExplainExcludedHierarchiesPerMeasureItemInput {
    // The transaction id is checked by InputUtil when the record is built, before the controller
    // receives the input.
    InputUtil.checkOmittedOrPresent(dataModelTransactionId, "dataModelTransactionId");
    // Collections.unmodifiableSet throws NullPointerException on a null set; the result is a
    // read-only view, so the service cannot modify the set through it.
    hierarchyIdentifiers = Collections.unmodifiableSet(hierarchyIdentifiers);
  }
}
