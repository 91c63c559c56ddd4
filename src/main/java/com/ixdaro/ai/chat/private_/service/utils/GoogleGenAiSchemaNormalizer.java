package com.ixdaro.ai.chat.private_.service.utils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.experimental.UtilityClass;

import org.jspecify.annotations.Nullable;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Normalizes a tool input schema towards the restricted JSON Schema dialect expected by the Google
 * GenAI SDK.
 *
 * <p>The normalizer:
 *
 * <ul>
 *   <li>inlines every {@code $ref} to a {@code $defs}/{@code definitions} entry, up to a depth
 *       limit for recursive definitions;
 *   <li>replaces {@code const} by a single-value {@code enum};
 *   <li>folds every {@code allOf} branch into the enclosing object schema, and keeps the
 *       normalized {@code anyOf}/{@code oneOf} branches as a single {@code anyOf}; a node whose
 *       combiners have no expressible branch at all is dropped;
 *   <li>drops the properties — together with their names in {@code required} — whose schema
 *       cannot be expressed, such as a recursive or unresolvable definition;
 *   <li>infers the missing {@code type} of a node from its shape;
 *   <li>leaves everything else untouched.
 * </ul>
 */
@UtilityClass
public class GoogleGenAiSchemaNormalizer {

  private static final int MAX_RECURSION_DEPTH = 5;

  private static final String REF = "$ref";
  private static final String DEFS = "$defs";
  private static final String DEFINITIONS = "definitions";
  private static final String TYPE = "type";
  private static final String PROPERTIES = "properties";
  private static final String REQUIRED = "required";
  private static final String ITEMS = "items";
  private static final String ADDITIONAL_PROPERTIES = "additionalProperties";
  private static final String ALL_OF = "allOf";
  private static final String ANY_OF = "anyOf";
  private static final String ONE_OF = "oneOf";
  private static final String ENUM = "enum";
  private static final String CONST = "const";
  private static final String OBJECT_TYPE = "object";
  private static final String ARRAY_TYPE = "array";
  private static final String STRING_TYPE = "string";
  private static final String NUMBER_TYPE = "number";
  private static final String INTEGER_TYPE = "integer";
  private static final String BOOLEAN_TYPE = "boolean";
  private static final String DEFS_POINTER_PREFIX = "#/$defs/";
  private static final String DEFINITIONS_POINTER_PREFIX = "#/definitions/";

  private static final String EMPTY_OBJECT_SCHEMA = "{\"type\":\"object\"}";

  /**
   * Normalizes a tool input schema into the Google GenAI dialect.
   *
   * <p>A schema that cannot be parsed as JSON, or that is not a JSON object, is returned untouched.
   * Keywords this normalizer does not recognize are carried over as they are. A schema that cannot
   * be expressed at all is replaced by an empty object schema.
   *
   * @param inputSchema the input schema as found in the tool {@code inputSchema}, possibly not valid
   *     JSON
   * @return the normalized schema, or the input itself when no change was needed
   */
  public static String normalize(final String inputSchema) {
    final JsonNode schemaNode;
    try {
      schemaNode = JacksonUtils.OBJECT_MAPPER.readTree(inputSchema);
    } catch (final JacksonException e) {
      LoggerUtils.CHAT_LOGGER
          .atWarn()
          .log(() -> "Failed to parse a tool input schema, using it as-is: " + e.getMessage());
      return inputSchema;
    }
    if (schemaNode instanceof final ObjectNode objectNode) {
      final Map<String, JsonNode> definitionsByName = collectDefinitions(objectNode);
      final JsonNode normalizedSchema = normalize(objectNode, definitionsByName, new ArrayDeque<>());
      if (normalizedSchema == null) {
        // Nothing of the schema could be expressed: fall back to an empty object schema.
        LoggerUtils.CHAT_LOGGER
            .atWarn()
            .log(
                () ->
                    "A tool input schema resolves to nothing Gemini can express, replacing it with an"
                        + " empty object schema: "
                        + inputSchema);
        return EMPTY_OBJECT_SCHEMA;
      }
      final String normalizedInputSchema = normalizedSchema.toString();
      return normalizedInputSchema.equals(inputSchema) ? inputSchema : normalizedInputSchema;
    }
    return inputSchema;
  }

  /**
   * Returns the normalized counterpart of {@code schemaNode}, or {@code null} when it cannot be
   * expressed in the dialect at all.
   *
   * <p>The definitions are inlined while normalizing, so the resulting node no longer refers to any
   * definition and the {@code $defs}/{@code definitions} sections are dropped on the way. The
   * reference chain keeps recursive definitions finite.
   */
  private static @Nullable JsonNode normalize(
      final JsonNode schemaNode,
      final Map<String, JsonNode> definitionsByName,
      final Deque<String> referenceChain) {
    if (!(schemaNode instanceof final ObjectNode objectNode)) {
      return schemaNode;
    }
    final JsonNode referenceNode = objectNode.get(REF);
    if (referenceNode != null && referenceNode.isString()) {
      return expandReference(objectNode, definitionsByName, referenceChain);
    }
    final ObjectNode normalizedSchema = JacksonUtils.OBJECT_MAPPER.createObjectNode();
    if (!normalizeKeywords(normalizedSchema, objectNode, definitionsByName, referenceChain)) {
      return null;
    }
    inferMissingType(normalizedSchema);
    return normalizedSchema;
  }

  /**
   * Normalizes every keyword of {@code schemaNode} into {@code normalizedSchema}, over the keywords
   * it already holds. Returns {@code false} when the node cannot be expressed in the dialect.
   */
  private static boolean normalizeKeywords(
      final ObjectNode normalizedSchema,
      final ObjectNode schemaNode,
      final Map<String, JsonNode> definitionsByName,
      final Deque<String> referenceChain) {
    final Set<String> droppedPropertyNames = new LinkedHashSet<>();
    for (final Map.Entry<String, JsonNode> keyword : schemaNode.properties()) {
      if (!normalizeKeyword(
          normalizedSchema,
          keyword.getKey(),
          keyword.getValue(),
          definitionsByName,
          referenceChain,
          droppedPropertyNames)) {
        return false;
      }
    }
    if (!foldCombiners(normalizedSchema, schemaNode, definitionsByName, referenceChain)) {
      return false;
    }
    if (!droppedPropertyNames.isEmpty()) {
      LoggerUtils.CHAT_LOGGER
          .atWarn()
          .log(
              () ->
                  "Dropped tool schema properties that Gemini cannot express (recursive or "
                      + "unresolvable type): "
                      + droppedPropertyNames);
      removeFromRequired(normalizedSchema, droppedPropertyNames);
    }
    return true;
  }

  /**
   * Normalizes one keyword of a schema node. Returns {@code false} when the keyword takes the whole
   * node down with it (a sub-schema that cannot be expressed in turn).
   */
  private static boolean normalizeKeyword(
      final ObjectNode normalizedSchema,
      final String keywordName,
      final JsonNode keywordValue,
      final Map<String, JsonNode> definitionsByName,
      final Deque<String> referenceChain,
      final Set<String> droppedPropertyNames) {
    switch (keywordName) {
      case DEFS, DEFINITIONS:
        // Definitions are inlined where they are referenced, the sections themselves are dropped.
        return true;
      case CONST:
        // `const` is rewritten as the equivalent single-value `enum`.
        normalizedSchema.set(ENUM, JacksonUtils.OBJECT_MAPPER.createArrayNode().add(keywordValue));
        return true;
      case PROPERTIES:
        if (keywordValue instanceof final ObjectNode propertiesNode) {
          normalizedSchema.set(
              PROPERTIES,
              normalizeProperties(
                  propertiesNode, definitionsByName, referenceChain, droppedPropertyNames));
          return true;
        }
        break;
      case ITEMS, ADDITIONAL_PROPERTIES:
        if (keywordValue instanceof ObjectNode) {
          final JsonNode normalizedKeywordValue =
              normalize(keywordValue, definitionsByName, referenceChain);
          if (normalizedKeywordValue == null) {
            return false;
          }
          normalizedSchema.set(keywordName, normalizedKeywordValue);
          return true;
        }
        break;
      case ALL_OF, ANY_OF, ONE_OF:
        if (keywordValue instanceof ArrayNode) {
          // The combiners are handled by `foldCombiners`.
          return true;
        }
        break;
      default:
        break;
    }
    normalizedSchema.set(keywordName, keywordValue);
    return true;
  }

  /**
   * Merges the {@code allOf} branches of {@code schemaNode} into the already-normalized {@code
   * normalizedSchema}, and folds its {@code anyOf}/{@code oneOf} branches into a single {@code
   * anyOf} of the normalized branches.
   *
   * <p>Every expressible branch is merged, and the keywords already present in the enclosing schema
   * win. A schema whose combiners only bring unexpressible branches is dropped.
   *
   * @return {@code false} when the branches bring nothing but unexpressible schemas
   */
  private static boolean foldCombiners(
      final ObjectNode normalizedSchema,
      final ObjectNode schemaNode,
      final Map<String, JsonNode> definitionsByName,
      final Deque<String> referenceChain) {
    final List<ObjectNode> allOfBranches = new ArrayList<>();
    final ArrayNode anyOfBranches = JacksonUtils.OBJECT_MAPPER.createArrayNode();
    boolean hasCombiner = false;
    for (final Map.Entry<String, JsonNode> keyword : schemaNode.properties()) {
      if (!(keyword.getValue() instanceof final ArrayNode branchesNode)) {
        continue;
      }
      switch (keyword.getKey()) {
        case ALL_OF -> {
          hasCombiner = true;
          allOfBranches.addAll(
              normalizeObjectBranches(branchesNode, definitionsByName, referenceChain));
        }
        case ANY_OF, ONE_OF -> {
          hasCombiner = true;
          anyOfBranches.addAll(normalizeBranches(branchesNode, definitionsByName, referenceChain));
        }
        default -> {
          // Not a composition keyword, handled by `normalizeKeyword`.
        }
      }
    }
    if (hasCombiner && allOfBranches.isEmpty() && anyOfBranches.isEmpty()) {
      return false;
    }
    allOfBranches.forEach(allOfBranch -> mergeBranch(normalizedSchema, allOfBranch));
    if (!anyOfBranches.isEmpty()) {
      normalizedSchema.set(ANY_OF, anyOfBranches);
    }
    return true;
  }

  /**
   * Normalizes every property, dropping and recording the ones that cannot be expressed in the
   * dialect instead of propagating the loss upward.
   */
  private static ObjectNode normalizeProperties(
      final ObjectNode propertiesNode,
      final Map<String, JsonNode> definitionsByName,
      final Deque<String> referenceChain,
      final Set<String> droppedPropertyNames) {
    final ObjectNode normalizedProperties = JacksonUtils.OBJECT_MAPPER.createObjectNode();
    for (final Map.Entry<String, JsonNode> property : propertiesNode.properties()) {
      final JsonNode normalizedProperty =
          normalize(property.getValue(), definitionsByName, referenceChain);
      if (normalizedProperty == null) {
        droppedPropertyNames.add(property.getKey());
        continue;
      }
      normalizedProperties.set(property.getKey(), normalizedProperty);
    }
    return normalizedProperties;
  }

  /** Normalizes the branches of an {@code anyOf}/{@code oneOf}, dropping the unexpressible ones. */
  private static ArrayNode normalizeBranches(
      final ArrayNode branchesNode,
      final Map<String, JsonNode> definitionsByName,
      final Deque<String> referenceChain) {
    final ArrayNode normalizedBranches = JacksonUtils.OBJECT_MAPPER.createArrayNode();
    for (final JsonNode branchNode : branchesNode) {
      final JsonNode normalizedBranch = normalize(branchNode, definitionsByName, referenceChain);
      if (normalizedBranch != null) {
        normalizedBranches.add(normalizedBranch);
      }
    }
    return normalizedBranches;
  }

  /** The {@code allOf} branches that are object schemas, expressed in the dialect. */
  private static List<ObjectNode> normalizeObjectBranches(
      final ArrayNode branchesNode,
      final Map<String, JsonNode> definitionsByName,
      final Deque<String> referenceChain) {
    final List<ObjectNode> normalizedBranches = new ArrayList<>();
    for (final JsonNode branchNode : branchesNode) {
      if (normalize(branchNode, definitionsByName, referenceChain) instanceof final ObjectNode
          branch) {
        normalizedBranches.add(branch);
      }
    }
    return normalizedBranches;
  }

  /**
   * Folds an already-normalized {@code allOf} branch into the enclosing schema. {@code properties}
   * and {@code required} merge by unioning their members, every other keyword keeps the value that
   * was already present: only gaps are filled in from the branch.
   */
  private static void mergeBranch(final ObjectNode normalizedSchema, final ObjectNode branch) {
    for (final Map.Entry<String, JsonNode> keyword : branch.properties()) {
      final String keywordName = keyword.getKey();
      final JsonNode keywordValue = keyword.getValue();
      if (PROPERTIES.equals(keywordName)
          && normalizedSchema.get(PROPERTIES) instanceof final ObjectNode mergedProperties
          && keywordValue instanceof final ObjectNode branchProperties) {
        addMissingProperties(mergedProperties, branchProperties);
      } else if (REQUIRED.equals(keywordName)
          && normalizedSchema.get(REQUIRED) instanceof final ArrayNode requiredNode
          && keywordValue instanceof final ArrayNode branchRequired) {
        normalizedSchema.set(REQUIRED, mergeRequired(requiredNode, branchRequired));
      } else if (!normalizedSchema.has(keywordName)) {
        normalizedSchema.set(keywordName, keywordValue);
      }
    }
  }

  /** Adds the branch properties that are not already declared by the enclosing schema. */
  private static void addMissingProperties(
      final ObjectNode mergedProperties, final ObjectNode branchProperties) {
    for (final Map.Entry<String, JsonNode> property : branchProperties.properties()) {
      if (!mergedProperties.has(property.getKey())) {
        mergedProperties.set(property.getKey(), property.getValue());
      }
    }
  }

  /** Unions two {@code required} arrays, the duplicates of a branch member excluded. */
  private static ArrayNode mergeRequired(
      final ArrayNode requiredNode, final ArrayNode branchRequired) {
    final ArrayNode mergedRequired = JacksonUtils.OBJECT_MAPPER.createArrayNode().addAll(requiredNode);
    for (final JsonNode branchRequiredName : branchRequired) {
      if (!mergedRequired.values().contains(branchRequiredName)) {
        mergedRequired.add(branchRequiredName);
      }
    }
    return mergedRequired;
  }

  /**
   * Infers a missing {@code type} from the shape of the node: object, array, the type of the first
   * {@code enum} value, or string as a last resort. A node with an {@code anyOf} is left as it is.
   */
  private static void inferMissingType(final ObjectNode normalizedSchema) {
    if (normalizedSchema.has(TYPE) || normalizedSchema.has(ANY_OF)) {
      return;
    }
    if (normalizedSchema.has(PROPERTIES)
        || normalizedSchema.has(REQUIRED)
        || normalizedSchema.has(ADDITIONAL_PROPERTIES)) {
      normalizedSchema.put(TYPE, OBJECT_TYPE);
    } else if (normalizedSchema.has(ITEMS)) {
      normalizedSchema.put(TYPE, ARRAY_TYPE);
    } else if (normalizedSchema.get(ENUM) instanceof final ArrayNode enumNode
        && !enumNode.isEmpty()) {
      normalizedSchema.put(TYPE, jsonTypeOf(enumNode.get(0)));
    } else {
      LoggerUtils.CHAT_LOGGER
          .atWarn()
          .log(
              () ->
                  "A tool schema node declares no type and none could be inferred, defaulting to"
                      + " string: "
                      + normalizedSchema);
      normalizedSchema.put(TYPE, STRING_TYPE);
    }
  }

  /** The JSON Schema type of {@code valueNode}, string for anything not otherwise recognized. */
  private static String jsonTypeOf(final JsonNode valueNode) {
    if (valueNode.isBoolean()) {
      return BOOLEAN_TYPE;
    }
    if (valueNode.isIntegralNumber()) {
      return INTEGER_TYPE;
    }
    if (valueNode.isNumber()) {
      return NUMBER_TYPE;
    }
    if (valueNode.isArray()) {
      return ARRAY_TYPE;
    }
    if (valueNode.isObject()) {
      return OBJECT_TYPE;
    }
    return STRING_TYPE;
  }

  /**
   * Inlines the normalized definition a {@code $ref} points to, or returns {@code null} when it
   * cannot be resolved or recurses beyond the depth limit.
   */
  private static @Nullable JsonNode expandReference(
      final ObjectNode referencingNode,
      final Map<String, JsonNode> definitionsByName,
      final Deque<String> referenceChain) {
    final String reference = referencingNode.get(REF).asString();
    final String definitionName = definitionName(reference);
    final JsonNode definitionNode =
        (definitionName == null) ? null : definitionsByName.get(definitionName);
    if (definitionNode == null) {
      LoggerUtils.CHAT_LOGGER
          .atWarn()
          .log(() -> "Cannot resolve the JSON schema reference '" + reference + "', dropping it");
      return null;
    }
    final long occurrences =
        referenceChain.stream().filter(definitionName::equals).count();
    if (occurrences >= MAX_RECURSION_DEPTH) {
      LoggerUtils.CHAT_LOGGER
          .atDebug()
          .log(
              () ->
                  "Reached the inlining depth limit for the recursive JSON schema definition '"
                      + definitionName
                      + "', dropping the reference");
      return null;
    }
    referenceChain.push(definitionName);
    final JsonNode expandedDefinition;
    try {
      expandedDefinition = normalize(definitionNode, definitionsByName, referenceChain);
    } finally {
      referenceChain.pop();
    }
    if (expandedDefinition == null) {
      return null;
    }
    // Keywords beside the `$ref` override those of the expanded definition.
    if (referencingNode.size() == 1 || !(expandedDefinition instanceof final ObjectNode expandedNode)) {
      return expandedDefinition;
    }
    final ObjectNode siblingKeywords = referencingNode.deepCopy();
    siblingKeywords.remove(REF);
    return normalizeKeywords(expandedNode, siblingKeywords, definitionsByName, referenceChain)
        ? expandedNode
        : null;
  }

  /**
   * All the definitions of {@code schemaNode}, keyed by their name whatever they are nested in; the
   * first declaration of a name wins.
   */
  private static Map<String, JsonNode> collectDefinitions(final JsonNode schemaNode) {
    final Map<String, JsonNode> definitionsByName = new LinkedHashMap<>();
    collectDefinitions(schemaNode, definitionsByName);
    return definitionsByName;
  }

  private static void collectDefinitions(
      final JsonNode schemaNode, final Map<String, JsonNode> definitionsByName) {
    if (schemaNode instanceof final ObjectNode objectNode) {
      for (final String keywordName : new String[] {DEFS, DEFINITIONS}) {
        if (objectNode.get(keywordName) instanceof final ObjectNode declaredDefinitions) {
          for (final Map.Entry<String, JsonNode> definition : declaredDefinitions.properties()) {
            definitionsByName.putIfAbsent(definition.getKey(), definition.getValue());
          }
        }
      }
    }
    for (final JsonNode childNode : schemaNode) {
      collectDefinitions(childNode, definitionsByName);
    }
  }

  private static void removeFromRequired(
      final ObjectNode normalizedSchema, final Set<String> droppedPropertyNames) {
    if (!(normalizedSchema.get(REQUIRED) instanceof final ArrayNode requiredNode)) {
      return;
    }
    final ArrayNode remainingRequired = JacksonUtils.OBJECT_MAPPER.createArrayNode();
    for (final JsonNode requiredPropertyName : requiredNode) {
      if (!droppedPropertyNames.contains(requiredPropertyName.asString())) {
        remainingRequired.add(requiredPropertyName);
      }
    }
    normalizedSchema.set(REQUIRED, remainingRequired);
  }

  private static @Nullable String definitionName(final String reference) {
    if (reference.startsWith(DEFS_POINTER_PREFIX)) {
      return reference.substring(DEFS_POINTER_PREFIX.length());
    }
    if (reference.startsWith(DEFINITIONS_POINTER_PREFIX)) {
      return reference.substring(DEFINITIONS_POINTER_PREFIX.length());
    }
    return null;
  }
}
