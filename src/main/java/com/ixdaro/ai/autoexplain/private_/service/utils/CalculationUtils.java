package com.ixdaro.ai.autoexplain.private_.service.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.experimental.UtilityClass;

@UtilityClass
public class CalculationUtils {

  /**
   * Computes the percentage of the variation of a selected member compared to the overall variation
   * of the comparison pair.
   *
   * @param parentVariation the overall variation.
   * @param childVariation the variation of a selected member.
   * @return the percentage of the variation of a selected member compared to the overall variation
   *     with two decimal points.
   */
  public static double computePercentageVariation(
      final double parentVariation, final double childVariation) {
    // The ratio is scaled by 10000, rounded, then divided by 100 to keep two decimals: child 50
    // over parent 200 gives 2500 after rounding, so the result is 25.0.
    return Math.round(childVariation / parentVariation * 10000) / 100.0;
  }

  /**
   * Computes the maximum number of variation outliers to show for each level compared. Here, it is
   * log2(total of members available) rounded up.
   *
   * @param nbMembers the number of members of a level.
   * @return the maximum number of outliers to show for a level.
   */
  public static int computeMaxNumberOfOutliersPerLevel(final int nbMembers) {
    // This is log2 rounded up: 10 members give 3.32, so 4 outliers, and a single member gives 0.
    return (int) Math.ceil(Math.log(nbMembers) / Math.log(2));
  }

  /**
   * Computes the entropy of the variation of each member of a level.
   *
   * @param variation the overall variation; only members varying in the same direction count
   * @param variationPerMember a Map of the variation, by member, for a given level
   * @return a value between 0 and 1. 1 means that the variances of all the members contribute
   *     equally to the variance and 0 means that the variance is only explained by one and only one
   *     member.
   */
  public static double computeEntropy(
      final double variation, final Map<Object, Double> variationPerMember) {
    double sum = 0;
    double entropy = 0;
    final int sizeMembers = variationPerMember.size();
    final int signVariance = (int) Math.signum(variation);
    final List<Double> contributors = new ArrayList<>();

    for (final Map.Entry<Object, Double> entry : variationPerMember.entrySet()) {
      final double value = entry.getValue();
      // Only members moving in the same direction as the overall variation contribute. When the
      // overall variation is 0, its sign is 0, so nothing contributes.
      if (value * signVariance > 0) {
        contributors.add(Math.abs(value));
        sum = sum + Math.abs(value);
      }
    }

    if (sum != 0) {
      for (final double contributor : contributors) {
        final double p = contributor / sum;
        entropy = entropy + p * Math.log(p);
      }
      // The sum is divided by the log of all members, not only the contributors, so reaching 1
      // needs every member to contribute equally. With 4 members and two equal contributors, each
      // p is 0.5, giving ln 2 / ln 4 = 0.5.
      return sizeMembers > 1 ? -1 * entropy / Math.log(sizeMembers) : 0;
    } else {
      // With no same-direction contributor, the variation is reported as evenly spread.
      return 1;
    }
  }
}
