/*
 * Holds a partial update of auto-explain settings, where each ArgumentValue tells an omitted field
 * apart from one given explicitly, even as null. The compact constructor runs once per binding: it
 * passes most fields to InputUtil.checkOmittedOrPresent, replaces the two hierarchy identifier
 * sets with InputUtil.unmodifiableSet results, and checks maxMembersPerLevel itself so that null
 * stays allowed.
 */
package com.ixdaro.atoti.ai.core.private_.graphql.autoexplain;

import com.ixdaro.atoti.server.base.private_.pivot.graphql.input.InputUtil;
import com.ixdaro.atoti.server.base.private_.pivot.graphql.query.hierarchy.HierarchyIdentifier;

import java.util.Set;

import org.springframework.graphql.data.ArgumentValue;

record UpdateAutoExplainInput(
    ArgumentValue<Boolean> areOppositeContributorsIncluded,
    ArgumentValue<Set<HierarchyIdentifier>> excludedHierarchyIdentifiers,
    ArgumentValue<Set<HierarchyIdentifier>> includedHierarchyIdentifiers,
    ArgumentValue<Integer> maxDepth,
    ArgumentValue<Integer> maxDistinctHierarchies,
    ArgumentValue<Double> maxEntropy,
    ArgumentValue<Integer> maxMembersPerLevel,
    ArgumentValue<Double> minPercentageAbsoluteContribution,
    ArgumentValue<Double> minPercentageRelativeContribution,
    ArgumentValue<Double> minVariationThreshold) {
  UpdateAutoExplainInput {
    InputUtil.checkOmittedOrPresent(areOppositeContributorsIncluded, "areOppositeContributorsIncluded");
    excludedHierarchyIdentifiers = InputUtil.unmodifiableSet(excludedHierarchyIdentifiers);
    InputUtil.checkOmittedOrPresent(excludedHierarchyIdentifiers, "excludedHierarchyIdentifiers");
    includedHierarchyIdentifiers = InputUtil.unmodifiableSet(includedHierarchyIdentifiers);
    InputUtil.checkOmittedOrPresent(maxDepth, "maxDepth");
    InputUtil.checkOmittedOrPresent(maxDistinctHierarchies, "maxDistinctHierarchies");
    InputUtil.checkOmittedOrPresent(maxEntropy, "maxEntropy");
    final var maxMembersPerLevelValue = maxMembersPerLevel.value();
    // An omitted argument and an explicit null both give a null value here and pass. A value of 0
    // or -3 throws, because null is the way to turn the limit off, while 1 and above are accepted.
    if (maxMembersPerLevelValue != null && maxMembersPerLevelValue < 1) {
      throw new IllegalArgumentException(
          "Set maxMembersPerLevel to `null` to disable the limit instead of setting it to %s."
              .formatted(maxMembersPerLevelValue));
    }
    InputUtil.checkOmittedOrPresent(minPercentageAbsoluteContribution, "minPercentageAbsoluteContribution");
    InputUtil.checkOmittedOrPresent(minPercentageRelativeContribution, "minPercentageRelativeContribution");
    InputUtil.checkOmittedOrPresent(minVariationThreshold, "minVariationThreshold");
  }
}
