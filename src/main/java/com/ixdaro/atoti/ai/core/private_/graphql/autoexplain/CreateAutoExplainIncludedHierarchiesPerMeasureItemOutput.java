package com.ixdaro.atoti.ai.core.private_.graphql.autoexplain;

/**
 * Output for the {@code createAutoExplainIncludedHierarchiesPerMeasureItem} GraphQL mutation.
 */
record CreateAutoExplainIncludedHierarchiesPerMeasureItemOutput(
    AutoExplainIncludedHierarchiesPerMeasureItemGlobalIdentifier
        autoExplainIncludedHierarchiesPerMeasureItem)
{}
