package com.ixdaro.springboot.ai.starter.mcpserver.private_.client;

import io.modelcontextprotocol.spec.McpSchema;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.NonNull;
import org.springframework.ai.mcp.McpConnectionInfo;
import org.springframework.ai.mcp.McpToolNamePrefixGenerator;
import org.springframework.ai.mcp.McpToolUtils;

/**
 * Names an MCP tool after the connection that reports it, so the agent can tell the tools of
 * different MCP servers apart.
 *
 * <p>This class replaces Spring AI's default naming.
 */
public class ClientMcpToolNamePrefixGenerator implements McpToolNamePrefixGenerator {

  /** Longest prefixed tool name this generator produces. */
  private static final int MAX_TOOL_NAME_LENGTH = 64;

  /**
   * Hex characters kept of the SHA-256 {@linkplain #digestOf digest} standing in for the part of
   * a name too long to keep whole.
   */
  private static final int DIGEST_LENGTH = 8;

  /**
   * Longest prefix that still leaves at least one character of the tool's own name before the
   * digest, i.e. {@link #MAX_TOOL_NAME_LENGTH MAX_TOOL_NAME_LENGTH}{@code - }{@link #DIGEST_LENGTH
   * DIGEST_LENGTH}{@code - 1 - 1}.
   */
  private static final int MAX_CARRIED_PREFIX_LENGTH =
      MAX_TOOL_NAME_LENGTH - DIGEST_LENGTH - 1 - 1;

  @Override
  public @NonNull String prefixedToolName(
      final McpConnectionInfo mcpConnectionInfo, final McpSchema.Tool tool) {
    // The tool name is formatted on its own, so the underscore ending the prefix is the only
    // separator between the two parts.
    return withinLengthBudget(
        toolPrefixFor(connectionName(mcpConnectionInfo.clientInfo())), McpToolUtils.format(tool.name()));
  }

  /**
   * The prefix the agent sees in front of the tools of the connection of this name: the
   * {@linkplain McpToolUtils#format formatted} name followed by an underscore, or an empty string
   * when the name formats to nothing.
   */
  public static String toolPrefixFor(final String connectionName) {
    final String formatted = McpToolUtils.format(connectionName == null ? "" : connectionName);
    // An empty prefix leaves tool names unprefixed, so such connections are not told apart by
    // name.
    return formatted.isEmpty() ? "" : formatted + "_";
  }

  /**
   * Whether a connection of this name keeps its whole prefix in its tool names: it does when the
   * prefix is not empty and short enough to survive the {@linkplain #withinLengthBudget length
   * budget}.
   */
  public static boolean carriesItsPrefix(final String connectionName) {
    final String toolPrefix = toolPrefixFor(connectionName);
    // MAX_CARRIED_PREFIX_LENGTH is 64 - 8 - 1 - 1 = 54, so a 54-character prefix (underscore
    // included) is carried and a 55-character one is not.
    return !toolPrefix.isEmpty() && toolPrefix.length() <= MAX_CARRIED_PREFIX_LENGTH;
  }

  /**
   * Fails if two of these connections produce the same non-empty tool name prefix.
   *
   * @param connectionNames the declared MCP connections
   */
  public static void checkPrefixesAreDistinct(final Collection<String> connectionNames) {
    // Insertion order keeps the connections in the error message in the order they were given.
    final Map<String, List<String>> connectionNamesByPrefix = new LinkedHashMap<>();
    for (final String connectionName : connectionNames) {
      final String toolPrefix = toolPrefixFor(connectionName);
      // Connections whose names format to nothing are skipped, so any number of them may share the
      // empty prefix without failing.
      if (!toolPrefix.isEmpty()) {
        connectionNamesByPrefix
            .computeIfAbsent(toolPrefix, prefix -> new ArrayList<>())
            .add(connectionName);
      }
    }

    final Map<String, List<String>> collisions = new LinkedHashMap<>();
    connectionNamesByPrefix.forEach(
        (toolPrefix, sharingIt) -> {
          // The same name given twice also lands in one list and counts as a collision.
          if (sharingIt.size() > 1) {
            collisions.put(toolPrefix, sharingIt);
          }
        });

    if (!collisions.isEmpty()) {
      throw new IllegalStateException(
          "These MCP connections produce the same tool name prefix, so the tools of all but one"
          + " of them would be dropped without warning: "
          + collisions
          + ". Give each connection a name of its own, differing by more than the characters a"
          + " tool name cannot contain \u2014 and declare a name under one transport only, since"
          + " spring.ai.mcp.client.streamable-http.connections and .stdio.connections are separate"
          + " maps that may each hold it.");
    }
  }

  /**
   * The name that identifies the connection: the title of the client info where it has a
   * non-blank one, its name otherwise, or an empty string when there is none.
   */
  public static String connectionName(final McpSchema.Implementation clientInfo) {
    // A title, when non-blank, wins over the name; a blank title falls back to the name.
    if (clientInfo == null) {
      return "";
    } else if (clientInfo.title() != null && !clientInfo.title().isBlank()) {
      return clientInfo.title();
    }
    return clientInfo.name() == null ? "" : clientInfo.name();
  }

  /**
   * Keeps the prefixed tool name within {@link #MAX_TOOL_NAME_LENGTH}. A longer one keeps its
   * prefix and the start of the tool's own name, followed by a digest of the whole; when the prefix
   * itself is too long, only the tail of the prefixed name is kept before the digest.
   */
  private static String withinLengthBudget(final String toolPrefix, final String toolName) {
    final String prefixedToolName = toolPrefix + toolName;
    // A name of exactly 64 characters is kept whole, with no digest.
    if (prefixedToolName.length() <= MAX_TOOL_NAME_LENGTH) {
      return prefixedToolName;
    }

    // The digest covers the whole prefixed name, so two long names that share their kept start
    // still end differently.
    final String digest = digestOf(prefixedToolName);
    if (toolPrefix.length() <= MAX_CARRIED_PREFIX_LENGTH) {
      // Example: prefix "crm_" (4) gives 64 - 4 - 8 - 1 = 51 tool-name characters, and 4 + 51 + 1
      // + 8 = 64. A prefix of at most 54 keeps at least one character, and the tool name is longer
      // than the kept part.
      final int keptToolNameLength =
          MAX_TOOL_NAME_LENGTH - toolPrefix.length() - digest.length() - 1;
      return toolPrefix
          + toolName.substring(0, keptToolNameLength)
          + "_"
          + digest;
    }

    // Keeps the last 64 - 8 - 1 = 55 characters, so the start of the prefix is lost; 55 + 1 + 8 =
    // 64.
    final String keptTail =
        prefixedToolName.substring(
            prefixedToolName.length() - (MAX_TOOL_NAME_LENGTH - digest.length() - 1));
    return keptTail + "_" + digest;
  }

  /** The first {@link #DIGEST_LENGTH} hex characters of the SHA-256 digest of the given name. */
  private static String digestOf(final String toolName) {
    try {
      // The digest is computed over the UTF-8 bytes of the name.
      final byte[] hash =
          MessageDigest.getInstance("SHA-256")
              .digest(toolName.getBytes(StandardCharsets.UTF_8));
      // Each byte gives two hex characters.
      return HexFormat.of().formatHex(hash, 0, DIGEST_LENGTH / 2);
    } catch (final NoSuchAlgorithmException sha256IsMandatory) {
      // Every Java platform must support SHA-256, so this is not expected to happen.
      throw new IllegalStateException(sha256IsMandatory);
    }
  }
}
