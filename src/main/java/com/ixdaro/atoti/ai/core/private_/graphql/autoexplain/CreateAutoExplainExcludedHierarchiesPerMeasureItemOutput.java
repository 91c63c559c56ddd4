package com.ixdaro.atoti.ai.core.private_.graphql.autoexplain;

/**
 * Output for the {@code createAutoExplainExcludedHierarchiesPerMeasureItem} GraphQL mutation.
 */
record CreateAutoExplainExcludedHierarchiesPerMeasureItemOutput(
    AutoExplainExcludedHierarchiesPerMeasureItemGlobalIdentifier
        autoExplainExcludedHierarchiesPerMeasureItem)
{}
