/*
 * Resolves the fields of the GraphQL AutoExplain type for one cube. Each resolver reads the cube's
 * stored configuration through the configuration service and turns it into GraphQL values. Numeric
 * and flag parameters come from the constants section through the parameters helper. Hierarchy
 * lists become cube-qualified hierarchy identifiers. Per-measure maps become item identifiers
 * whose own fields are resolved by other controllers. The controller caches nothing, so each field
 * that needs the configuration reads it again.
 */
package com.ixdaro.atoti.ai.core.private_.graphql.autoexplain;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.ai.autoexplain.avinternal.measures.AutoExplainUserProperties.AutoExplainConfiguration;
import com.ixdaro.ai.autoexplain.avinternal.measures.AutoExplainUserProperties.ConstantsConfig;
import com.ixdaro.ai.autoexplain.private_.constants.parameters.utils.AutoExplainParametersUtils;
import com.ixdaro.atoti.server.base.private_.pivot.graphql.query.GlobalIdentifier;
import com.ixdaro.atoti.server.base.private_.pivot.graphql.query.NodeController;
import com.ixdaro.atoti.server.base.private_.pivot.graphql.query.cube.CubeGlobalIdentifier;
import com.ixdaro.atoti.server.base.private_.pivot.graphql.query.hierarchy.HierarchyGlobalIdentifier;
import com.ixdaro.tech.core.internal.collections.impl.StreamUtil;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.graphql.data.method.annotation.Argument;
import org.springframework.graphql.data.method.annotation.SchemaMapping;
import org.springframework.stereotype.Controller;

@Controller
@SchemaMapping(typeName = "AutoExplain")
@RequiredArgsConstructor
final class AutoExplainController
    implements NodeController<AutoExplainGlobalIdentifier> {
  /**
   * The service is the only dependency, and all configuration access goes through it.
   */
  private final AutoExplainConfigurationService configurationService;

  @SchemaMapping
  boolean areOppositeContributorsIncluded(AutoExplainGlobalIdentifier identifier) {
    return AutoExplainParametersUtils.getIncludeOppositeContributors(constantsConfig(identifier));
  }

  @SchemaMapping
  CubeGlobalIdentifier cube(AutoExplainGlobalIdentifier identifier) {
    // No read is needed here, because the cube identifier is already inside the source identifier.
    return identifier.cubeIdentifier();
  }

  @SchemaMapping
  Stream<HierarchyGlobalIdentifier> excludedHierarchies(AutoExplainGlobalIdentifier identifier) {
    // A null excluded list resolves to an empty stream. This differs from includedHierarchies,
    // where null is kept as an empty Optional.
    return AutoExplainConfigurationService.toHierarchyGlobalIdentifiers(
        identifier.cubeIdentifier(), configurationService.read(identifier).getExcludedHierarchyIdentifiers());
  }

  /**
   * Returns the stream of included hierarchies, if there is any.
   *
   * <p>An empty optional indicates that all hierarchies are included.
   */
  @SchemaMapping
  Optional<Stream<HierarchyGlobalIdentifier>> includedHierarchies(
      AutoExplainGlobalIdentifier identifier) {
    List<HierarchyIdentifier> included =
        configurationService.read(identifier).getIncludedHierarchyIdentifiers();
    // Null and empty differ here. Null gives an empty Optional, meaning all hierarchies are
    // included, while an empty list gives a present but empty stream.
    return Optional.ofNullable(included)
        .map(
            hierarchyIdentifiers ->
                AutoExplainConfigurationService.toHierarchyGlobalIdentifiers(
                    identifier.cubeIdentifier(), hierarchyIdentifiers));
  }

  /** Returns the excluded hierarchies item for the sole specified measure, if there is any. */
  @SchemaMapping
  Optional<AutoExplainExcludedHierarchiesPerMeasureItemGlobalIdentifier>
      excludedHierarchiesPerMeasureItem(
          AutoExplainGlobalIdentifier identifier, @Argument(name = "measureName") String measureName) {
    // Reuses the list resolver and passes its sorted stream to a collector keyed by the requested
    // name and each item's measure name.
    return excludedHierarchiesPerMeasureItems(identifier)
        .collect(
            StreamUtil.toZeroOrOne(
                measureName,
                AutoExplainExcludedHierarchiesPerMeasureItemGlobalIdentifier::measureName));
  }

  @SchemaMapping
  Stream<AutoExplainExcludedHierarchiesPerMeasureItemGlobalIdentifier>
      excludedHierarchiesPerMeasureItems(AutoExplainGlobalIdentifier identifier) {
    // Only the keys of the excluded per-measure map are used to build the items. The hierarchy
    // lists are resolved later by the item controller.
    return hierarchiesPerMeasureItems(
        identifier,
        AutoExplainConfiguration::getExcludedMeasureHierarchyIdentifiers,
        measureName ->
            new AutoExplainExcludedHierarchiesPerMeasureItemGlobalIdentifier(
                identifier, measureName));
  }

  /** Returns the included hierarchies item for the sole specified measure, if there is any. */
  @SchemaMapping
  Optional<AutoExplainIncludedHierarchiesPerMeasureItemGlobalIdentifier>
      includedHierarchiesPerMeasureItem(
          AutoExplainGlobalIdentifier identifier, @Argument(name = "measureName") String measureName) {
    return includedHierarchiesPerMeasureItems(identifier)
        .collect(
            StreamUtil.toZeroOrOne(
                measureName,
                AutoExplainIncludedHierarchiesPerMeasureItemGlobalIdentifier::measureName));
  }

  @SchemaMapping
  Stream<AutoExplainIncludedHierarchiesPerMeasureItemGlobalIdentifier>
      includedHierarchiesPerMeasureItems(AutoExplainGlobalIdentifier identifier) {
    // Mirrors the excluded case, but reads the included per-measure map.
    return hierarchiesPerMeasureItems(
        identifier,
        AutoExplainConfiguration::getIncludedMeasureHierarchyIdentifiers,
        measureName ->
            new AutoExplainIncludedHierarchiesPerMeasureItemGlobalIdentifier(
                identifier, measureName));
  }

  @SchemaMapping
  int maxDepth(AutoExplainGlobalIdentifier identifier) {
    return AutoExplainParametersUtils.getMaxDepth(constantsConfig(identifier));
  }

  @SchemaMapping
  int maxDistinctHierarchies(AutoExplainGlobalIdentifier identifier) {
    return AutoExplainParametersUtils.getMaxDistinctHierarchies(constantsConfig(identifier));
  }

  @SchemaMapping
  double maxEntropy(AutoExplainGlobalIdentifier identifier) {
    return AutoExplainParametersUtils.getMaxEntropy(constantsConfig(identifier));
  }

  /**
   * Returns the maxMembersPerLevel parameter, or empty optional meaning that it has been disabled.
   */
  @SchemaMapping
  Optional<Integer> maxMembersPerLevel(AutoExplainGlobalIdentifier identifier) {
    int maxMembersPerLevel =
        AutoExplainParametersUtils.getMaxMembersPerLevel(constantsConfig(identifier));
    // The -1 sentinel turns into an empty Optional. For example, a stored -1 gives
    // Optional.empty(), and a stored 20 gives Optional.of(20).
    return maxMembersPerLevel == AutoExplainConfigurationService.DISABLED_MAX_MEMBERS_PER_LEVEL
        ? Optional.empty()
        : Optional.of(maxMembersPerLevel);
  }

  @SchemaMapping
  double minPercentageAbsoluteContribution(AutoExplainGlobalIdentifier identifier) {
    return AutoExplainParametersUtils.getMinPercentageAbsoluteContribution(
        constantsConfig(identifier));
  }

  @SchemaMapping
  double minPercentageRelativeContribution(AutoExplainGlobalIdentifier identifier) {
    return AutoExplainParametersUtils.getMinPercentageRelativeContribution(
        constantsConfig(identifier));
  }

  @SchemaMapping
  double minVariationThreshold(AutoExplainGlobalIdentifier identifier) {
    return AutoExplainParametersUtils.getMinVariationThreshold(constantsConfig(identifier));
  }

  /**
   * Each parameter resolver calls this separately, so one GraphQL request that asks for several
   * parameters reads the configuration several times.
   */
  private ConstantsConfig constantsConfig(AutoExplainGlobalIdentifier identifier) {
    return configurationService.read(identifier).getConstantsConfig();
  }

  private <ItemT extends GlobalIdentifier<ItemT>>
      Stream<ItemT> hierarchiesPerMeasureItems(
          AutoExplainGlobalIdentifier identifier,
          Function<AutoExplainConfiguration, @Nullable Map<String, List<HierarchyIdentifier>>> getter,
          Function<String, ItemT> itemForMeasureName) {
    // The map is null when no per-measure entry was ever stored, and then no items are produced.
    @Nullable Map<String, List<HierarchyIdentifier>> hierarchiesByMeasure =
        getter.apply(configurationService.read(identifier));
    // Each key becomes one item, and the items are sorted by their natural order. All items share
    // the same AutoExplain identifier.
    return (hierarchiesByMeasure == null ? Stream.<String>empty() : hierarchiesByMeasure.keySet().stream())
        .map(itemForMeasureName)
        .sorted();
  }
}
