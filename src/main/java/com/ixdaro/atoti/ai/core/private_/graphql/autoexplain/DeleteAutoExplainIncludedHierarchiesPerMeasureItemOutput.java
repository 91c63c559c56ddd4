package com.ixdaro.atoti.ai.core.private_.graphql.autoexplain;

import com.ixdaro.atoti.server.base.private_.pivot.graphql.mutation.delete.DeleteStatus;

/** Output for the {@code deleteAutoExplainIncludedHierarchiesPerMeasureItem} GraphQL mutation. */
record DeleteAutoExplainIncludedHierarchiesPerMeasureItemOutput(
    AutoExplainGlobalIdentifier autoExplain, DeleteStatus status)
{}
