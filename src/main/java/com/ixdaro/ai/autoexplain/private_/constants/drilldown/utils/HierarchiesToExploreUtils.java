/*
 * Picks the hierarchies that the bad-performer search explores, taking them from exactly one
 * source in a fixed priority: the configuration's included hierarchies for the compared measure,
 * then its general included hierarchies, then those named in the HTTP request, and otherwise every
 * hierarchy of the discovered cube. Whichever source wins, its entries pass the same filter: not
 * virtual, not the hierarchy of the compared level, not in the general exclusions and not in the
 * exclusions for the compared measure. A separate entry point, removeInvalidDeclaredHierarchies,
 * deletes configured hierarchy descriptions that the discovered cube does not contain. The
 * explicit-list paths look each hierarchy up in discovery and throw IllegalArgumentException when
 * it is absent.
 */
package com.ixdaro.ai.autoexplain.private_.constants.drilldown.utils;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IDimension;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.server.json.api.discovery.CubeDiscovery;
import com.ixdaro.activepivot.server.json.api.discovery.DimensionDiscovery;
import com.ixdaro.activepivot.server.json.api.discovery.HierarchyDiscovery;
import com.ixdaro.ai.autoexplain.avinternal.measures.AutoExplainUserProperties;
import com.ixdaro.ai.autoexplain.private_.rest.JsonAutoExplainParameters;
import com.ixdaro.ai.autoexplain.private_.service.utils.LoggerUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import lombok.NoArgsConstructor;

/**
 * Utility class to get the list of hierarchies to be analyzed to look for bad performers.
 *
 * <p>The hierarchies are extracted from the different source of parameters:
 *
 * <ul>
 *   <li>The user HTTP request
 *   <li>The declaration of the cube user properties
 *   <li>The discovered model
 * </ul>
 */
@NoArgsConstructor(access = lombok.AccessLevel.PRIVATE)
public class HierarchiesToExploreUtils {

  /**
   * Sources are never merged: the first non-empty one wins. For example, if the configuration
   * includes hierarchies for the compared measure, hierarchies named in the request are ignored.
   * autoExplainConfiguration must be non-null here, because the checks below call its getters
   * directly.
   */
  public static List<HierarchyIdentifier> getHierarchyIdentifiersToExplore(
      JsonAutoExplainParameters jsonAutoExplainParameters,
      AutoExplainUserProperties.AutoExplainConfiguration autoExplainConfiguration,
      CubeDiscovery cubeDiscovery,
      ILevelInfo levelToCompare) {

    final String measureToCompare = jsonAutoExplainParameters.measureToCompare();

    List<HierarchyIdentifier> hierarchies;

    // A non-empty per-measure inclusion list outranks the general inclusion list.
    if (hasIncludedMeasureHierarchies(autoExplainConfiguration, measureToCompare)) {
      hierarchies =
          getIncludedMeasureHierarchies(
              cubeDiscovery, autoExplainConfiguration, levelToCompare, measureToCompare);
    } else if (hasIncludedHierarchies(autoExplainConfiguration)) {
      hierarchies =
          getIncludedHierarchies(
              cubeDiscovery, autoExplainConfiguration, levelToCompare, measureToCompare);
    } else if (hasHierarchiesDefinedInHttpRequest(jsonAutoExplainParameters)) {
      // Request hierarchies are used only when the configuration includes nothing, and the
      // configured exclusions still apply to them.
      hierarchies =
          getHierarchiesDefinedInHttpRequest(
              cubeDiscovery,
              jsonAutoExplainParameters,
              autoExplainConfiguration,
              levelToCompare,
              measureToCompare);
    } else {
      // With no explicit list, the whole discovered cube is scanned.
      hierarchies =
          getDefaultHierarchies(
              cubeDiscovery, autoExplainConfiguration, levelToCompare, measureToCompare);
    }

    return hierarchies;
  }

  /**
   * Checks that the included and excluded hierarchies declared by the user in the cube
   * configuration are valid, according to the discovered model.
   *
   * <p>Declared hierarchies not fulfilling this constraint are removed.
   */
  public static void removeInvalidDeclaredHierarchies(
      CubeDiscovery cubeDiscovery,
      AutoExplainUserProperties.AutoExplainConfiguration cubeConfig,
      String measureToCompare) {
    // A null configuration has nothing to validate, so the method does nothing.
    if (cubeConfig != null) {

      // Performing some checks on the list of hierarchies to exclude
      if (cubeConfig.getExcludedHierarchies() != null) {
        // Only existence in the discovered model is checked. Invalid entries are removed from the
        // configuration's own list, so the change is visible to every later reader of that list.
        checkHierarchies(
            cubeDiscovery,
            cubeConfig.getExcludedHierarchies(),
            "In excluded-hierarchies: %s is not a valid hierarchy description. Therefore, it has been removed.%n");
      }

      // Performing some checks on the list of hierarchies to include
      if (cubeConfig.getIncludedHierarchies() != null) {
        checkHierarchies(
            cubeDiscovery,
            cubeConfig.getIncludedHierarchies(),
            "In included-hierarchies: %s is not a valid hierarchy description. Therefore, it has been removed.%n");
      }

      // Performing some checks on the list of hierarchies to exclude for the measure to compare
      if (cubeConfig.getExcludedMeasureHierarchies() != null
          && cubeConfig.getExcludedMeasureHierarchies().containsKey(measureToCompare)) {
        // Only the entry for the compared measure is validated; lists declared for other measures
        // stay untouched.
        checkMeasureHierarchies(
            cubeDiscovery,
            cubeConfig.getExcludedMeasureHierarchies(),
            measureToCompare,
            "In excluded-measure-hierarchies for measure %s: ");
      }

      // Performing some checks on the list of hierarchies to include for the measure to compare
      if (cubeConfig.getIncludedMeasureHierarchies() != null
          && cubeConfig.getIncludedMeasureHierarchies().containsKey(measureToCompare)) {
        checkMeasureHierarchies(
            cubeDiscovery,
            cubeConfig.getIncludedMeasureHierarchies(),
            measureToCompare,
            "In included-measure-hierarchies for measure %s: ");
      }
    }
  }

  private static void checkMeasureHierarchies(
      CubeDiscovery cubeDiscovery,
      Map<String, List<AutoExplainUserProperties.HierarchyDescription>> measureHierarchies,
      String measureToCompare,
      String messageFormat) {
    // The measure name has each % doubled because the result becomes a format string again in
    // checkHierarchies. For example, measure "growth%" yields the prefix "...for measure growth%%:
    // ", and the second formatting prints it as "growth%".
    String extendedMessageFormat =
        String.format(messageFormat, measureToCompare.replace("%", "%%"))
            + "%s is not a valid hierarchy description. Therefore, it has been removed.%n";
    checkHierarchies(cubeDiscovery, measureHierarchies.get(measureToCompare), extendedMessageFormat);
  }

  /**
   * Mutates the given list in place, so the list must be modifiable whenever it holds an invalid
   * entry.
   */
  private static void checkHierarchies(
      CubeDiscovery cubeDiscovery,
      List<AutoExplainUserProperties.HierarchyDescription> hierarchies,
      String messageFormat) {
    final StringBuilder stringBuilder = new StringBuilder();
    List<AutoExplainUserProperties.HierarchyDescription> hierarchiesToRemove = new ArrayList<>();

    // Invalid entries are only collected during iteration. Removing them inside forEach could
    // throw ConcurrentModificationException.
    hierarchies.forEach(
        hierarchyDescription -> {
          final HierarchyIdentifier hierarchyIdentifier = hierarchyDescription.toHierarchyIdentifier();
          if (isHierarchyInvalid(cubeDiscovery, hierarchyIdentifier)) {
            // One line per invalid entry, filled with the identifier's string form, so all
            // problems are reported in a single log message.
            stringBuilder.append(String.format(messageFormat, hierarchyIdentifier));
            hierarchiesToRemove.add(hierarchyDescription);
          }
        });

    // When every entry is valid, nothing is logged and the list is left unchanged.
    if (!stringBuilder.isEmpty()) {
      // The supplier defers building the message string until debug logging actually consumes it.
      LoggerUtils.LOGGER_AUTOEXPLAIN.atDebug().log(stringBuilder::toString);
      // Each collected entry is removed by equality, one occurrence per call. A duplicated invalid
      // entry was collected twice, so both copies go.
      hierarchiesToRemove.forEach(hierarchies::remove);
    }
  }

  /**
   * A hierarchy is invalid when no dimension with its dimension name holds a hierarchy with its
   * hierarchy name. An unknown dimension leaves the stream empty, and noneMatch then returns true.
   */
  private static boolean isHierarchyInvalid(
      CubeDiscovery cubeDiscovery, HierarchyIdentifier hierarchyIdentifier) {
    return cubeDiscovery.getDimensions().stream()
        .filter(dimension -> dimension.getName().equals(hierarchyIdentifier.getDimensionName()))
        .map(DimensionDiscovery::getHierarchies)
        .flatMap(Collection::stream)
        .noneMatch(hierarchyDiscovery -> hierarchyDiscovery.getName().equals(hierarchyIdentifier.getHierarchyName()));
  }

  /**
   * Output order follows the discovery order of dimensions and then of hierarchies.
   */
  private static List<HierarchyIdentifier> getDefaultHierarchies(
      CubeDiscovery cubeDiscovery,
      AutoExplainUserProperties.AutoExplainConfiguration autoExplainConfiguration,
      ILevelInfo levelToCompare,
      String measureToCompare) {
    List<HierarchyIdentifier> hierarchies = new ArrayList<>();
    HierarchyIdentifier hierarchyIdentifierLevelToCompare =
        levelToCompare.getHierarchyInfo().getIdentifier();

    // Dimensions are compared by name, so only the dimension named IDimension.EPOCH_DIMENSION_NAME
    // is skipped.
    for (DimensionDiscovery dimension : cubeDiscovery.getDimensions()) {
      // The hierarchies inside the Epoch dimension should not be taken into account to find the bad
      // performers
      if (!dimension.getName().equals(IDimension.EPOCH_DIMENSION_NAME)) {
        final String dimensionName = dimension.getName();

        for (HierarchyDiscovery hierarchy : dimension.getHierarchies()) {
          final HierarchyIdentifier hierarchyIdentifier =
              new HierarchyIdentifier(dimensionName, hierarchy.getName());

          // These conditions match extractHierarchiesToCompare, except that the virtual flag comes
          // straight from the discovered hierarchy instead of from a lookup that could throw.
          if (!hierarchy.isVirtual()
              && !hierarchyIdentifier.equals(hierarchyIdentifierLevelToCompare)
              && isNotInExcludedHierarchies(autoExplainConfiguration, hierarchyIdentifier)
              && isNotInExcludedMeasureHierarchies(
                  hierarchyIdentifier, autoExplainConfiguration, measureToCompare)) {
            hierarchies.add(hierarchyIdentifier);
          }
        }
      }
    }
    return hierarchies;
  }

  private static List<HierarchyIdentifier> getHierarchiesDefinedInHttpRequest(
      CubeDiscovery cubeDiscovery,
      JsonAutoExplainParameters jsonAutoExplainParameters,
      AutoExplainUserProperties.AutoExplainConfiguration autoExplainConfiguration,
      ILevelInfo levelToCompare,
      String measureToCompare) {
    // Hierarchies defined in the HTTP request
    final List<HierarchyIdentifier> hierarchiesToExplore =
        getListHierarchiesToExploreFromHttpRequest(jsonAutoExplainParameters);

    // Request hierarchies were never validated against discovery, so an unknown one makes
    // isNotVirtual throw and fails the whole call.
    return extractHierarchiesToCompare(
        cubeDiscovery, hierarchiesToExplore, autoExplainConfiguration, levelToCompare, measureToCompare);
  }

  private static List<HierarchyIdentifier> getIncludedHierarchies(
      CubeDiscovery cubeDiscovery,
      AutoExplainUserProperties.AutoExplainConfiguration autoExplainConfiguration,
      ILevelInfo levelToCompare,
      String measureToCompare) {
    // Uses the identifier form of the included hierarchies. The emptiness test in
    // hasIncludedHierarchies reads the description list instead.
    return buildIncludedHierarchies(
            cubeDiscovery,
            autoExplainConfiguration.getIncludedHierarchyIdentifiers(),
            autoExplainConfiguration,
            levelToCompare,
            measureToCompare);
  }

  private static List<HierarchyIdentifier> getIncludedMeasureHierarchies(
      CubeDiscovery cubeDiscovery,
      AutoExplainUserProperties.AutoExplainConfiguration autoExplainConfiguration,
      ILevelInfo levelToCompare,
      String measureToCompare) {
    final Map<String, List<HierarchyIdentifier>> includedMeasureHierarchiesMap =
        autoExplainConfiguration.getIncludedMeasureHierarchyIdentifiers();
    // A null map yields no hierarchies. Otherwise the key is present, because
    // hasIncludedMeasureHierarchies was checked before this method is reached.
    final List<HierarchyIdentifier> includedMeasureHierarchies =
        includedMeasureHierarchiesMap == null
            ? List.of()
            : includedMeasureHierarchiesMap.get(measureToCompare);

    // The measure-specific inclusion still passes through both the general and the
    // measure-specific exclusion checks.
    return buildIncludedHierarchies(
            cubeDiscovery,
            includedMeasureHierarchies,
            autoExplainConfiguration,
            levelToCompare,
            measureToCompare);
  }

  private static List<HierarchyIdentifier> buildIncludedHierarchies(
      CubeDiscovery cubeDiscovery,
      List<HierarchyIdentifier> hierarchiesToExplore,
      AutoExplainUserProperties.AutoExplainConfiguration autoExplainConfiguration,
      ILevelInfo levelToCompare,
      String measureToCompare) {
    return extractHierarchiesToCompare(
        cubeDiscovery, hierarchiesToExplore, autoExplainConfiguration, levelToCompare, measureToCompare);
  }

  private static boolean hasHierarchiesDefinedInHttpRequest(
      JsonAutoExplainParameters jsonAutoExplainParameters) {
    // An empty request list counts as absent, so selection falls through to the default scan.
    return jsonAutoExplainParameters.hierarchyInformationToExplore() != null
        && !jsonAutoExplainParameters.hierarchyInformationToExplore().isEmpty();
  }

  private static boolean hasIncludedHierarchies(
      AutoExplainUserProperties.AutoExplainConfiguration autoExplainConfiguration) {
    return autoExplainConfiguration.getIncludedHierarchies() != null
        && !autoExplainConfiguration.getIncludedHierarchies().isEmpty();
  }

  private static boolean hasIncludedMeasureHierarchies(
      AutoExplainUserProperties.AutoExplainConfiguration autoExplainConfiguration,
      String measureToCompare) {
    // A per-measure entry with an empty list does not count, so selection falls back to the
    // general inclusion list.
    return autoExplainConfiguration.getIncludedMeasureHierarchies() != null
        && autoExplainConfiguration.getIncludedMeasureHierarchies().containsKey(measureToCompare)
        && !autoExplainConfiguration.getIncludedMeasureHierarchies().get(measureToCompare).isEmpty();
  }

  private static boolean isNotInExcludedHierarchies(
      AutoExplainUserProperties.AutoExplainConfiguration autoExplainConfiguration,
      HierarchyIdentifier hierarchyIdentifier) {
    // A null exclusion list excludes nothing.
    return autoExplainConfiguration.getExcludedHierarchyIdentifiers() == null
        || !autoExplainConfiguration.getExcludedHierarchyIdentifiers().contains(hierarchyIdentifier);
  }

  private static boolean isNotInExcludedMeasureHierarchies(
      HierarchyIdentifier hierarchy,
      AutoExplainUserProperties.AutoExplainConfiguration autoExplainConfiguration,
      String measureToCompare) {
    // Each check short-circuits: a missing map or a missing key for the measure means the
    // hierarchy is not excluded. get is reached only after containsKey succeeds.
    return autoExplainConfiguration.getExcludedMeasureHierarchyIdentifiers() == null
        || !autoExplainConfiguration.getExcludedMeasureHierarchyIdentifiers().containsKey(measureToCompare)
        || !autoExplainConfiguration.getExcludedMeasureHierarchyIdentifiers().get(measureToCompare).contains(hierarchy);
  }

  private static List<HierarchyIdentifier> extractHierarchiesToCompare(
      CubeDiscovery cubeDiscovery,
      List<HierarchyIdentifier> listHierarchiesToExplore,
      AutoExplainUserProperties.AutoExplainConfiguration autoExplainConfiguration,
      ILevelInfo levelToCompare,
      String measureToCompare) {
    // Keeps the input order and any duplicates. toList returns an unmodifiable list.
    return listHierarchiesToExplore.stream()
        .filter(
            hierarchyIdentifier ->
                isNotVirtual(cubeDiscovery, hierarchyIdentifier)
                    && !hierarchyIdentifier.equals(levelToCompare.getHierarchyInfo().getIdentifier())
                    && isNotInExcludedHierarchies(autoExplainConfiguration, hierarchyIdentifier)
                    && isNotInExcludedMeasureHierarchies(hierarchyIdentifier, autoExplainConfiguration, measureToCompare))
        .toList();
  }

  /**
   * Returns true when the first discovered hierarchy whose dimension name and hierarchy name both
   * match is not virtual. It throws IllegalArgumentException when none matches, so a hierarchy
   * unknown to discovery aborts the whole selection.
   */
  private static boolean isNotVirtual(
      CubeDiscovery cubeDiscovery, HierarchyIdentifier hierarchyIdentifier) {
    return cubeDiscovery.getDimensions().stream()
        .filter(dimension -> dimension.getName().equals(hierarchyIdentifier.getDimensionName()))
        .flatMap(dimension -> dimension.getHierarchies().stream())
        .filter(hierarchy -> hierarchy.getName().equals(hierarchyIdentifier.getHierarchyName()))
        .map(hierarchy -> !hierarchy.isVirtual())
        .findFirst()
        .orElseThrow(
            () ->
                new IllegalArgumentException(
                    "Hierarchy " + hierarchyIdentifier + " not found in cube discovery"));
  }

  /**
   * Builds the list of hierarchies to explore declared in the HTTP request.<br>
   * The parameter field used is 'hierarchyInformationToExplore', which holds the descriptions of the<br>
   * desired hierarchies. Each description is converted into a hierarchy identifier.
   *
   * @param jsonAutoExplainParameters user parameters which correspond to the HTTPRequest<br>
   * @return the list of the hierarchies to explore from the HTTP request
   */
  private static List<HierarchyIdentifier> getListHierarchiesToExploreFromHttpRequest(
      JsonAutoExplainParameters jsonAutoExplainParameters) {
    // Keeps the request's order and duplicates. No existence check happens here.
    List<HierarchyIdentifier> hierarchiesToExplore = new ArrayList<>();
    jsonAutoExplainParameters
        .hierarchyInformationToExplore()
        .forEach(
            hierarchyDescriptionString -> {
              // Each string is parsed by HierarchyIdentifier.fromDescription, so its rules decide
              // the accepted format and what happens on a malformed description.
              final HierarchyIdentifier hierarchyIdentifier =
                  HierarchyIdentifier.fromDescription(hierarchyDescriptionString);
              hierarchiesToExplore.add(hierarchyIdentifier);
            });

    return hierarchiesToExplore;
  }
}
