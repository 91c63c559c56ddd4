/*
 * Holds the fixed English text of the auto-explain feature: plain messages, and templates whose
 * %s, %.3f and %.2f%% placeholders are filled positionally with String.format-style formatting, so
 * callers must pass arguments in the order the placeholders appear. The template and constant
 * groups cover the report wording, the prompt asking for a summary of a drilldown, and the tool
 * error messages.
 */
package com.ixdaro.ai.autoexplain.private_.constants;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * This class contains the text values used by the auto-explain.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class AutoExplainTextConstants {

  /* ---------------------------------------------
  Text constants
  ----------------------------------------------*/

  public static final String START_TEXT_AUTOEXPLAIN = "Auto-explain \n";

  // Template messages

  /** Message describing the compared query */
  public static final String AUTOEXPLAIN_QUERY_DESCRIPTION_TEMPLATE =
      "The query compares values of %s at two different locations on %s level, namely %s and %s %s.\n"
          + "The parent variation is %.3f.\n\n";

  /** Message added to the content when no outlier is found */
  public static final String AUTOEXPLAIN_NO_OUTLIER_FOUND_TEMPLATE =
      "The cube axis do not seem to be sufficient to explain the variation any further.\n \n";

  /** Message added to the content when outliers are found */
  public static final String AUTOEXPLAIN_OUTLIERS_FOUND_TEMPLATE =
      "The variation of the data seems to be related to particular values on %s level.\n"
          + "The most significant outliers at this level seem to be %s which are responsible\n"
          + "for at least  %.2f%% of the parent variation and %.2f%% of the total variation.\n\n\n";

  /** Message added to the content if a new level is drilled down recursively. */
  public static final String AUTOEXPLAIN_RECURSIVE_DRILLDOWN_TEMPLATE =
      "I decided to drilldown the member %s of the hierarchy %s from dimension %s further:\n";

  /** Template used to summarize the drilldown */
  public static final String AUTOEXPLAIN_SUMMARY_TEMPLATE =
      """
          I performed a drilldown exploration on my Atoti multidimensional cube, named %s.
          I did a drilldown on some cube hierarchies to find out what causes the variation
          of my measure.
          Give me a summary of the drilldown exploration.
          Do NOT modify the numbers in the results!
          Do NOT output anything else.
          Do NOT output the tables.
          Use the following structure:
          1) Executive Summary: a one-sentence summary of the report, using %s.
          Do not use any numerical values.
          If and only if the tables contain more than just Absolute and Relative contributions, do:
          2) Details: a list containing one summary per table, starting with the table
            name then a semi colon, using exclusively %s.
            Ensure that you have the exact same number of bullet points as the
            number of tables. ONLY use the tables, nothing else.
            The tables columns are the name of the
            explored levels.
            The numerical results represent the relative contribution of the member to his
            parent variation and the absolute contribution of the member to the initial
            variation to explain.
          Put in bold the numerical values, and the table names.
          """;

  /**
   * A text block with no placeholders, so it is used as is; its shared leading indentation is
   * stripped, and the blank lines keep the two bold Markdown definitions as separate paragraphs.
   */
  public static final String MEASURE_EXPLANATION =
      """
      -**Relative Contribution**: contribution of a given member on its parent variation.
      

      -**Absolute Contribution**: contribution of a given member on the initial variation.
      """;

  /**
   * A plain message with no placeholders.
   */
  public static final String MAX_DEPTH_MESSAGE = "We have reached the maximum depth of exploration";

  /**
   * Unlike the cube-filter variant below, this one has no trailing space because nothing is
   * appended after it.
   */
  public static final String NO_CUBE_FILTER_MESSAGE = "with no cube filter";

  /**
   * Ends with a space so that filter text appended directly after it stays separated from the word
   * "filter".
   */
  public static final String WITH_CUBE_FILTER_MESSAGE = "with the cube filter ";

  // Tool error messages

  public static final String TWO_MEMBERS_DECLARATION_MESSAGE =
      "You need to declare exactly two members to compare.";

  /**
   * Takes two values: first the levels left unexpressed, then the expressed level below them.
   */
  public static final String LEVELS_LEFT_OUT_OF_STARTING_LOCATION_TEMPLATE =
      "The starting location expresses no member for the level(s) %s, above the level %s it does"
          + " express. Every level above an expressed one must be expressed too, otherwise the"
          + " starting location spreads over all the members of the levels left out instead of"
          + " pinning a single point.";

  /**
   * Takes four values in order: the measure, the members, their level, then the starting location.
   */
  public static final String NO_DATA_FOR_COMPARED_MEMBERS_TEMPLATE =
      "No value of the measure %s was found for the member(s) %s of the level %s at the starting"
          + " location %s. They either do not exist at that location or are denied by the current"
          + " filters.";

  /**
   * A plain message with no placeholders.
   */
  public static final String NO_DATA_FOR_ANY_COMPARED_MEMBER_MESSAGE =
      "None of the compared members holds a value there, which usually means that the rest of the"
          + " starting location above is itself empty.";

  /**
   * Takes one value, the members that do hold a value.
   */
  public static final String MEMBERS_WITH_DATA_TEMPLATE =
      "The member(s) %s do hold a value at that location.";

  /**
   * Takes the level, then what was actually received.
   */
  public static final String TWO_DISTINCT_POINTS_TEMPLATE =
      "Expecting two distinct points from the starting state at the level %s but got %s.";

  /**
   * The second and third placeholders are adjacent with no separator, so their values are printed
   * joined together.
   */
  public static final String TWO_POINTS_TEMPLATE =
      "Expecting two points from the starting state at the level %s but got %s%s.";

  /**
   * Both numbers are rounded to three decimals; for example, a variation of 0.0004 prints as
   * 0.000.
   */
  public static final String MIN_AMPLITUDE_VARIATION_TEMPLATE =
      "Variation %.3f has an amplitude lower than the minimal tolerated value %.3f.";

  /**
   * Takes the member, the level, the contribution and the threshold; %.3f%% prints three decimals
   * followed by a literal percent sign, so 1.23456 becomes 1.235%.
   */
  public static final String MIN_ABSOLUTE_CONTRIBUTION_TEMPLATE =
      "The identified member %s in level %s has an absolute contribution variation of %.3f%%"
          + " which is lower than the minimal tolerated value %.3f%%.";

  /**
   * The two literals are joined at compile time into one constant; takes level, member, hierarchy
   * and dimension, and ends with a newline.
   */
  public static final String SINGLE_MEMBER_LEVEL_EXPANDED_TEMPLATE =
      "Level %s has a single member (%s) in hierarchy %s from dimension %s, " + "adding the member to location.\n";

  /**
   * Takes four values: member, level, the location, and the location again; its trailing blank
   * lines stay in the string, so it ends with newlines.
   */
  public static final String ONLY_ONE_LOCATION_MESSAGE =
      """
        The identified member %s in the level %s has only a value for location %s.
        I will stop the drilldown as any further drilldown will have the same behavior
        (only a value for %s), therefore it will not bring any additional information.


        """;
}
