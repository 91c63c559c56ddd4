package com.ixdaro.ai.chat.private_.toolbox.utils;

import com.ixdaro.activepivot.core.impl.internal.context.impl.NoAccessCubeFilterTranslator;
import com.ixdaro.activepivot.server.json.api.discovery.ContextValueDiscovery;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.experimental.UtilityClass;

/**
 * Checks a query meant to run from an LLM against the context values the cube declares.
 */
@UtilityClass
public class ContextValueUtils {

  /**
   * Context values which cannot be set on a query run from an LLM.
   */
  private static final Set<String> NON_SETTABLE_CONTEXT_VALUES =
      Set.of(
          "subcube",
          "user-authentication",
          "cubeFilter",
          NoAccessCubeFilterTranslator.KEY,
          drillthroughProperty("calculatedcolumndescriptions"),
          drillthroughProperty("calculatedcolumnsetdescriptions")
      );

  /**
   * Builds drillthrough context value names, such as "drillthrough.calculatedcolumndescriptions".
   */
  private static String drillthroughProperty(final String property) {
    return "drillthrough." + property;
  }

  private static final String TYPE_ARGUMENTS_PREFIX = "(";
  private static final String TYPE_ARGUMENTS_SUFFIX = ")";
  private static final String TYPE_ARGUMENTS_SEPARATOR = ",";

  /**
   * Checks that each context value can be set from an LLM call: that it is not a non-settable one, that it is not a
   * name pattern still waiting for a literal name, that it exists in the cube catalog, and that its value matches
   * the declared type. No check is done when no context value is set.
   */
  public static void checkSettableContextValues(final Map<String, String> contextValues) {
    // Null or empty input skips every check and never fetches the catalog.
    if (contextValues != null && !contextValues.isEmpty()) {
      // Fetched once per call and reused for every entry.
      final var availableContextValues = DiscoveryUtils.getAvailableContextValues();
      contextValues.forEach((name, value) -> {
        // Blocked names are rejected first, even when the catalog also lists them.
        if (NON_SETTABLE_CONTEXT_VALUES.contains(name)) {
          throw new IxdaRoRuntimeException("The context value " + name + " cannot be set on a query.");
        }
        // Any '$' in a set name is rejected, so only literal names reach the catalog lookup.
        if (name.indexOf('$') >= 0) {
          throw new IxdaRoRuntimeException(
              "The context value " + name + " is a name pattern: replace its $...$ placeholder with the name it stands for."
          );
        }
        // The first match wins, so the catalog order decides between a pattern and a literal that
        // both match.
        final var contextValueDiscovery = findContextValue(availableContextValues, name);
        if (contextValueDiscovery == null) {
          throw new IxdaRoRuntimeException(
              "Unknown context value " + name + ". Use getAvailableContextValues to get the ones this cube accepts."
          );
        }
        checkValue(name, contextValueDiscovery.getType(), value);
      });
    }
  }

  /**
   * Finds the discovery entry matching the set context value. A discovery name is either a literal name, or a pattern
   * in which the {@code $...$} part stands for some other name.
   */
  private static ContextValueDiscovery findContextValue(
      final List<ContextValueDiscovery> availableContextValues,
      final String name
  ) {
    return availableContextValues
        .stream()
        .filter(discovery -> matches(discovery.getName(), name))
        .findFirst()
        .orElse(null);
  }

  private static boolean matches(final String discoveredName, final String name) {
    // The text before the first '$' and the text after the closing '$' are compared.
    final var placeholderIndex = discoveredName.indexOf('$');
    if (placeholderIndex < 0) {
      return discoveredName.equals(name);
    }
    final var namePrefix = discoveredName.substring(0, placeholderIndex);
    final var closingIndex = discoveredName.indexOf('$', placeholderIndex + 1);
    final var nameSuffix = closingIndex < 0 ? "" : discoveredName.substring(closingIndex + 1);
    // The $...$ part stands for a name which is not empty.
    return name.startsWith(namePrefix)
        && name.endsWith(nameSuffix)
        && name.length() > namePrefix.length() + nameSuffix.length();
  }

  private static void checkValue(final String name, final String type, final String value) {
    // A null value is rejected before the type is inspected.
    if (value == null) {
      throw new IxdaRoRuntimeException("The context value " + name + " needs a value.");
    }
    switch (type) {
      case "BOOL" -> checkBooleanValue(name, value);
      // Each type is checked against its own range.
      case "INTEGER", "LONG" -> {
        try {
          if ("INTEGER".equals(type)) {
            Integer.parseInt(value);
          } else {
            Long.parseLong(value);
          }
        } catch (final NumberFormatException e) {
          throw expectedType(name, "a whole number", value);
        }
      }
      case "DOUBLE" -> {
        try {
          // Double.parseDouble also accepts forms such as "NaN", "1e3" and surrounding whitespace.
          Double.parseDouble(value);
        } catch (final NumberFormatException e) {
          throw expectedType(name, "a number", value);
        }
      }
      // Other types are only checked when they are an ENUM.
      default -> checkEnumValue(name, type, value);
    }
  }

  private static void checkBooleanValue(final String name, final String value) {
    // Case-insensitive, so "TRUE" and "False" pass.
    if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
      throw expectedType(name, "true or false", value);
    }
  }

  /**
   * Checks an ENUM value against the values the type declares between the parentheses, as in
   * {@code ENUM(SUM,AVG,...)}.
   */
  private static void checkEnumValue(final String name, final String type, final String value) {
    // A type that is not of the ENUM(...) form is accepted without any check.
    if (type.startsWith("ENUM" + TYPE_ARGUMENTS_PREFIX) && type.endsWith(TYPE_ARGUMENTS_SUFFIX)) {
      final var allowedValues =
          type.substring("ENUM".length() + TYPE_ARGUMENTS_PREFIX.length(), type.length() - TYPE_ARGUMENTS_SUFFIX.length());
      final boolean matches =
          Arrays.stream(allowedValues.split(TYPE_ARGUMENTS_SEPARATOR)).anyMatch(allowedValue -> allowedValue.equals(value));
      if (!matches) {
        throw expectedType(name, "one of " + allowedValues, value);
      }
    }
  }

  /**
   * Returned rather than thrown, so callers write throw expectedType(...) and the compiler sees
   * the branch end.
   */
  private static IxdaRoRuntimeException expectedType(final String name, final String expected, final String value) {
    return new IxdaRoRuntimeException("The context value " + name + " expects " + expected + ", got " + value + ".");
  }
}
