package com.ixdaro.ai.autoexplain.private_.utils;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.ai.autoexplain.avinternal.measures.AutoExplainUserProperties;

import java.util.Map;

import lombok.experimental.UtilityClass;

@UtilityClass
public class MeasureNameUtils {

  /* Attributes */
  public static final String PARENT = "PARENT";
  /**
   * Like PARENT, each value here serves two roles: it is the suffix of the built name, and it is
   * the value a configured name must equal to fall back to that built name.
   */
  public static final String SIBLING = "SIBLING";
  public static final String MARGINAL = "MARGINAL";
  public static final String RELATIVE_CONTRIBUTION = "RELATIVE_CONTRIBUTION";
  public static final String ABSOLUTE_CONTRIBUTION = "ABSOLUTE_CONTRIBUTION";
  public static final String PARENT_VARIATION = "PARENT_VARIATION";
  public static final String DESCRIPTION_CREATED_MEASURES = "Created by Auto-explain";

  /* Translations */

  /**
   * Get the naming corresponding to the name given in the user properties. If it differs from the
   * measure type, we return the given measure name. Otherwise, we return the
   * "cubeName__measureType" as constructed in the other getters.
   *
   * @param cubeName the simple name of the cube. Used if we do not use the naming given by the user
   * @param definedMeasureName the name of the measure as given by the user properties
   * @param measureType the type expected (one of the attributes); the built name is used if
   *     definedMeasureName == measureType
   * @return the measure name
   */
  public static String getMeasureName(
      final String cubeName, final String definedMeasureName, final String measureType) {
    // A configured name equal to the type counts as not customised. For cube "Sales" and PARENT,
    // this gives "Sales__PARENT". A null configured name differs from the type and is returned as
    // it is.
    if (!measureType.equals(definedMeasureName)) {
      return definedMeasureName;
    } else {
      return buildMeasureName(cubeName, measureType);
    }
  }

  /**
   * The built name is used when there is no configuration, no naming config, or a configured name
   * equal to PARENT.
   */
  public static String getParentMeasureName(
      final String cubeName,
      final AutoExplainUserProperties.AutoExplainConfiguration autoExplainConfiguration) {
    if (autoExplainConfiguration == null) {
      return buildMeasureName(cubeName, PARENT);
    } else {
      final AutoExplainUserProperties.MeasureNamingConfig measureNamingConfig =
          autoExplainConfiguration.getMeasureNamingConfig();
      if (measureNamingConfig != null) {
        return getMeasureName(cubeName, measureNamingConfig.getParent(), PARENT);
      } else {
        return buildMeasureName(cubeName, PARENT);
      }
    }
  }

  /**
   * The same three fallbacks apply here, using the sibling name and SIBLING.
   */
  public static String getSiblingMeasureName(
      final String cubeName,
      final AutoExplainUserProperties.AutoExplainConfiguration autoExplainConfiguration) {
    if (autoExplainConfiguration == null) {
      return buildMeasureName(cubeName, SIBLING);
    } else {
      final AutoExplainUserProperties.MeasureNamingConfig measureNamingConfig =
          autoExplainConfiguration.getMeasureNamingConfig();
      if (measureNamingConfig != null) {
        return getMeasureName(cubeName, measureNamingConfig.getSibling(), SIBLING);
      } else {
        return buildMeasureName(cubeName, SIBLING);
      }
    }
  }

  /**
   * The same three fallbacks apply here, using the relative contribution name and
   * RELATIVE_CONTRIBUTION.
   */
  public static String getRelativeContributionMeasureName(
      final String cubeName,
      final AutoExplainUserProperties.AutoExplainConfiguration autoExplainConfiguration) {
    if (autoExplainConfiguration == null) {
      return buildMeasureName(cubeName, RELATIVE_CONTRIBUTION);
    } else {
      final AutoExplainUserProperties.MeasureNamingConfig measureNamingConfig =
          autoExplainConfiguration.getMeasureNamingConfig();
      if (measureNamingConfig != null) {
        return getMeasureName(
            cubeName, measureNamingConfig.getRelativeContribution(), RELATIVE_CONTRIBUTION);
      } else {
        return buildMeasureName(cubeName, RELATIVE_CONTRIBUTION);
      }
    }
  }

  /**
   * The same three fallbacks apply here, using the absolute contribution name and
   * ABSOLUTE_CONTRIBUTION.
   */
  public static String getAbsoluteContributionMeasureName(
      final String cubeName,
      final AutoExplainUserProperties.AutoExplainConfiguration autoExplainConfiguration) {
    if (autoExplainConfiguration == null) {
      return buildMeasureName(cubeName, ABSOLUTE_CONTRIBUTION);
    } else {
      final AutoExplainUserProperties.MeasureNamingConfig measureNamingConfig =
          autoExplainConfiguration.getMeasureNamingConfig();
      if (measureNamingConfig != null) {
        return getMeasureName(
            cubeName, measureNamingConfig.getAbsoluteContribution(), ABSOLUTE_CONTRIBUTION);
      } else {
        return buildMeasureName(cubeName, ABSOLUTE_CONTRIBUTION);
      }
    }
  }

  /**
   * Build a measure name according to the naming convention "cubeName__measureName".
   *
   * @param cubeName the name of the cube
   * @param measureName the name of the measure
   * @return the measure name
   */
  public static String buildMeasureName(final String cubeName, final String measureName) {
    // The double underscore separates cube and measure: "Sales" and "SIBLING" give
    // "Sales__SIBLING".
    return cubeName + "__" + measureName;
  }

  /**
   * Build a distinct count measure name according to the naming convention
   * "DISTINCT.cubeName__hierarchyDescription__levelOrdinal".
   *
   * @param cubeName the name of the cube
   * @param currentLevelDepthInHierarchy the hierarchy and the ordinal of the level
   * @return the measure name
   */
  public static String buildDistinctMeasureName(
      final String cubeName,
      final Map.Entry<HierarchyIdentifier, Integer> currentLevelDepthInHierarchy) {
    final String hierarchyDescription = currentLevelDepthInHierarchy.getKey().toDescription();
    final Integer levelOrdinal = currentLevelDepthInHierarchy.getValue();
    // For cube "Sales", hierarchy description D and ordinal 2, this gives "DISTINCT.Sales__D__2".
    return "DISTINCT." + cubeName + "__" + hierarchyDescription + "__" + levelOrdinal;
  }
}
