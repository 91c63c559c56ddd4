/*
 * Reads and rewrites the per-cube AutoExplain configuration held in the shared user properties
 * object, and converts between GraphQL hierarchy identifiers and stored hierarchy descriptions.
 * Reads look up the cube config by cube name only. Writes go through update, which runs the data
 * model mutation check and the cube lookup, copies the cube config list and the matching cube
 * config, lets a callback edit the copy, and then stores the new list. The per-measure put and
 * remove operations pass a HierarchiesPerMeasureKind to update, so the included map and the
 * excluded map share one code path.
 */
package com.ixdaro.atoti.ai.core.private_.graphql.autoexplain;

import com.ixdaro.ai.autoexplain.avinternal.measures.AutoExplainUserProperties;
import com.ixdaro.ai.autoexplain.avinternal.measures.AutoExplainUserProperties.AutoExplainConfiguration;
import com.ixdaro.ai.autoexplain.avinternal.measures.AutoExplainUserProperties.CubeConfig;
import com.ixdaro.ai.autoexplain.avinternal.measures.AutoExplainUserProperties.HierarchyDescription;
import com.ixdaro.ai.autoexplain.private_.constants.drilldown.utils.AutoExplainDrilldownConstantsUtils;
import com.ixdaro.atoti.server.base.private_.pivot.graphql.mutation.MutationUtil;
import com.ixdaro.atoti.server.base.private_.pivot.graphql.mutation.delete.DeleteStatus;
import com.ixdaro.atoti.server.base.private_.pivot.graphql.query.cube.CubeGlobalIdentifier;
import com.ixdaro.atoti.server.base.private_.pivot.graphql.query.hierarchy.HierarchyGlobalIdentifier;
import com.ixdaro.atoti.server.base.private_.pivot.graphql.query.hierarchy.HierarchyIdentifier;
import com.ixdaro.atoti.server.base.private_.pivot.graphql.service.DataModelService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Both fields are final and set by the generated constructor, and the service keeps no other
 * state. The configuration it edits lives in autoExplainUserProperties.
 */
@RequiredArgsConstructor
final class AutoExplainConfigurationService {
  /**
   * Parameter value for {@code maxMembersPerLevel} which disables it completely, allowing all
   * distinct values as direct contributors.
   */
  static final int DISABLED_MAX_MEMBERS_PER_LEVEL = -1;

  private final AutoExplainUserProperties autoExplainUserProperties;

  private final DataModelService dataModelService;

  /**
   * A null input is returned as null rather than as an empty list. Otherwise the result is a
   * mutable ArrayList in the input's iteration order. For example, two identifiers produce two
   * descriptions that carry the same dimension and hierarchy names.
   */
  static @Nullable List<HierarchyDescription> toHierarchyDescriptions(
      @Nullable Collection<HierarchyIdentifier> identifiers) {
    if (identifiers == null) {
      return null;
    }
    return identifiers.stream()
        .map(AutoExplainConfigurationService::toHierarchyDescription)
        .collect(Collectors.toCollection(ArrayList::new));
  }

  private static HierarchyDescription toHierarchyDescription(HierarchyIdentifier identifier) {
    HierarchyDescription description = new HierarchyDescription();
    description.setDimensionName(identifier.dimensionName());
    description.setHierarchyName(identifier.hierarchyName());
    return description;
  }

  /**
   * A null list gives an empty stream. Otherwise each core identifier is qualified with the cube
   * and the stream is sorted, so the output order does not depend on the stored order.
   */
  static Stream<HierarchyGlobalIdentifier> toHierarchyGlobalIdentifiers(
      CubeGlobalIdentifier cubeIdentifier,
      @Nullable List<com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier>
          coreIdentifiers) {
    if (coreIdentifiers == null) {
      return Stream.of();
    }
    return coreIdentifiers.stream()
        .map(coreIdentifier -> HierarchyGlobalIdentifier.of(cubeIdentifier, coreIdentifier))
        .sorted();
  }

  /**
   * Only the cube name is passed to the lookup, so the data model part of the identifier plays no
   * part in reads.
   */
  AutoExplainConfiguration read(AutoExplainGlobalIdentifier autoExplainIdentifier) {
    return AutoExplainDrilldownConstantsUtils.getCubeConfig(
            autoExplainUserProperties, autoExplainIdentifier.cubeIdentifier().cubeName())
        .getAutoExplainConfiguration();
  }

  /**
   * Changes the AutoExplain configuration for the cube designated by specified identifier.
   * Configuration elements are expected to be changed in place, but root configuration objects are
   * copied.
   *
   * @param autoExplainIdentifier identifies the AutoExplain configuration to update
   * @param changes applies changes on the configuration
   * @return result of the changes
   */
  <R> R update(
      AutoExplainGlobalIdentifier autoExplainIdentifier,
      Function<AutoExplainConfiguration, R> changes) {
    CubeGlobalIdentifier cubeIdentifier = autoExplainIdentifier.cubeIdentifier();
    // This check is called first, so a rejected data model throws before any properties are
    // touched.
    MutationUtil.throwNotSupportedInDataModelTransactionException(
        cubeIdentifier.dataModelIdentifier());
    // The result is not used. The lookup only has to run before any cube config is created or
    // copied.
    dataModelService.getCube(cubeIdentifier);
    List<CubeConfig> current = autoExplainUserProperties.getCubeConfigs();
    // The current list is copied, with null treated as empty, so the stored list is never edited
    // in place. The new list is stored only at the end.
    ArrayList<CubeConfig> updated = new ArrayList<>(Objects.requireNonNullElse(current, List.of()));
    // Configs are matched on cube name, and the first match wins if names repeat.
    @Nullable
    CubeConfig existing =
        updated.stream()
            .filter(config -> cubeIdentifier.cubeName().equals(config.getCubeName()))
            .findFirst()
            .orElse(null);
    CubeConfig cubeConfig;
    if (existing == null) {
      cubeConfig = new CubeConfig();
      cubeConfig.setCubeName(cubeIdentifier.cubeName());
      updated.add(cubeConfig);
    } else {
      // The copy replaces the existing config at the same index, so the old list and its cube
      // config object stay as they were.
      cubeConfig = new CubeConfig(existing);
      updated.set(updated.indexOf(existing), cubeConfig);
    }
    // If the callback throws, setCubeConfigs is never reached and the stored list stays unchanged.
    R result = changes.apply(cubeConfig.getAutoExplainConfiguration());
    // The whole list is stored even when the callback changed nothing. For example, a remove for
    // an unknown cube returns NOT_FOUND but still stores a list with a new cube config for that
    // cube.
    autoExplainUserProperties.setCubeConfigs(updated);
    return result;
  }

  void putMeasureHierarchies(
      AutoExplainHierarchiesPerMeasureItemGlobalIdentifier itemIdentifier,
      Set<HierarchyIdentifier> hierarchyIdentifiers) {
    HierarchiesPerMeasureKind kind = itemIdentifier.hierarchiesPerMeasureKind();
    update(
        itemIdentifier.autoExplainIdentifier(),
        configuration -> {
          @Nullable
          Map<String, List<HierarchyDescription>> entries = kind.getter.apply(configuration);
          // A missing map is created and attached to the configuration before the put, so the
          // first entry for any measure of the cube creates it.
          if (entries == null) {
            entries = new HashMap<>();
            kind.setter.accept(configuration, entries);
          }
          // This replaces any earlier list for the measure rather than merging with it.
          entries.put(itemIdentifier.measureName(), toHierarchyDescriptions(hierarchyIdentifiers));
          return null;
        });
  }

  DeleteStatus removeMeasureHierarchies(
      AutoExplainHierarchiesPerMeasureItemGlobalIdentifier itemIdentifier) {
    return update(
        itemIdentifier.autoExplainIdentifier(),
        configuration -> {
          @Nullable
          Map<String, List<HierarchyDescription>> entries =
              itemIdentifier.hierarchiesPerMeasureKind().getter.apply(configuration);
          // A removal counts only when a non-null value was mapped. A missing map or a missing key
          // gives NOT_FOUND.
          boolean removed = entries != null && entries.remove(itemIdentifier.measureName()) != null;
          return removed ? DeleteStatus.DELETED : DeleteStatus.NOT_FOUND;
        });
  }

  /**
   * Pairs the getter and setter of one per-measure map, so put and remove can work on either the
   * included map or the excluded map without branching.
   */
  @RequiredArgsConstructor
  enum HierarchiesPerMeasureKind {
    EXCLUDED(
        AutoExplainConfiguration::getExcludedMeasureHierarchies,
        AutoExplainConfiguration::setExcludedMeasureHierarchies),
    INCLUDED(
        AutoExplainConfiguration::getIncludedMeasureHierarchies,
        AutoExplainConfiguration::setIncludedMeasureHierarchies);

    /**
     * The getter may return null when the map was never set. The setter is used only to attach a
     * newly created map.
     */
    private final Function<AutoExplainConfiguration, @Nullable Map<String, List<HierarchyDescription>>>
        getter;
    private final BiConsumer<AutoExplainConfiguration, Map<String, List<HierarchyDescription>>> setter;
  }
}
