package com.ixdaro.springboot.ai.starter.mcpserver.private_.client;

import com.ixdaro.ai.chat.private_.service.utils.LoggerUtils;

import java.beans.FeatureDescriptor;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.BeanUtils;
import org.springframework.boot.context.properties.source.ConfigurationPropertyName;
import org.springframework.boot.context.properties.source.ConfigurationPropertySource;
import org.springframework.boot.context.properties.source.ConfigurationPropertySources;
import org.springframework.boot.context.properties.source.IterableConfigurationPropertySource;
import org.springframework.core.env.Environment;

/**
 * The MCP connections the configuration declares, and what each presents on a call.
 *
 * <p>Connections are collected from Streamable HTTP and STDIO. SSE connections are not collected;
 * a declared one is warned about.
 *
 * <p>The set is everything declared. A connection declared more than once goes to whichever
 * declaration was read first.
 */
public class McpConnections {

  private static final String STDIO_CONNECTIONS_PREFIX = "spring.ai.mcp.client.stdio.connections";

  private static final String SSE_CONNECTIONS_PREFIX = "spring.ai.mcp.client.sse.connections";

  private static final String AUTHENTICATION_KEY = "authentication";

  /**
   * Insertion order is kept, so declared() lists HTTP connections before stdio ones, each in the
   * order read.
   */
  private final Map<String, McpConnection> connectionsByName = new LinkedHashMap<>();

  /**
   * @param name the connection name, exactly as declared
   * @param authentication how it presents a user's identity
   * @param address the server it reaches, for a connection that has one; absent for a process run
   *     locally
   */
  public record McpConnection(
      String name, McpAuthenticationMode authentication, @Nullable String address) {}

  public McpConnections(
      StreamableHttpMcpConnectionsProperties streamableHttpConnections, Environment environment) {
    // HTTP connections are collected first, so they win over a stdio one of the same name.
    collectHttp(
        streamableHttpConnections.getConnections(),
        "spring.ai.mcp.client.streamable-http",
        StreamableHttpMcpConnectionsProperties.Connection.class,
        environment);
    // Stdio connections come from the raw environment rather than bound properties, so only names
    // with at least one key in an iterable source are collected.
    collectStdio(environment);
    warnAboutSseConnections(environment);
  }

  /** The mode a named connection presents. None for a name that is not declared. */
  public McpAuthenticationMode authenticationFor(String connectionName) {
    McpConnection connection = connectionsByName.get(connectionName);
    // An undeclared name falls back to no credential rather than failing.
    return connection == null ? McpAuthenticationMode.NONE : connection.authentication();
  }

  /** Every connection the configuration declares. */
  public Collection<McpConnection> declared() {
    // A snapshot that cannot be modified, so callers cannot alter the declared set.
    return List.copyOf(connectionsByName.values());
  }

  private void collectHttp(
      Map<String, ? extends McpConnectionProperties> connections,
      String transportPrefix,
      Class<? extends McpConnectionProperties> connectionType,
      Environment environment) {
    // Checked before any connection is added, so one unknown key stops construction and nothing is
    // collected.
    rejectUnknownKeys(transportPrefix + ".connections", acceptedKeysOf(connectionType), environment);
    connections.forEach(
        (connectionName, connection) ->
            add(
                new McpConnection(
                    connectionName, connection.getAuthentication(), url(connection))));
  }

  private static @Nullable String url(McpConnectionProperties connection) {
    String url = connection.getUrl();
    // A blank url such as "  " gives no address, the same as an absent one.
    return url == null || url.isBlank() ? null : url;
  }

  private void collectStdio(Environment environment) {
    declaredKeysByConnection(STDIO_CONNECTIONS_PREFIX, environment)
        .forEach(
            (connectionName, declaredKeys) -> {
              // Throws before add, so a stdio connection carrying an authentication key stops
              // construction instead of being collected.
              rejectAuthenticationOnStdio(connectionName, declaredKeys);
              // No address, because a local process has none to reach.
              add(new McpConnection(connectionName, McpAuthenticationMode.NONE, null));
            });
  }

  private static void warnAboutSseConnections(Environment environment) {
    Set<String> sseConnectionNames =
        declaredKeysByConnection(SSE_CONNECTIONS_PREFIX, environment).keySet();
    if (sseConnectionNames.isEmpty()) {
      return;
    }
    LoggerUtils.CHAT_LOGGER.warn(
        "MCP connection(s) {} are declared under {}, a transport Atoti does not support: SSE is"
            + " deprecated for removal in Spring AI 2.0.0 in favour of Streamable HTTP. Their calls carry no"
            + " credential, whatever authentication is written on them, and they are not reported among"
            + " the connected servers. Declare them under spring.ai.mcp.client.streamable-http.connections"
            + " instead.",
        sseConnectionNames,
        SSE_CONNECTIONS_PREFIX);
  }

  private static void rejectAuthenticationOnStdio(
      String connectionName, Set<String> declaredKeys) {
    // Compared in canonical form, so "Authentication" or "AUTHENTICATION" are rejected too.
    declaredKeys.stream()
        .filter(declaredKey -> AUTHENTICATION_KEY.equals(canonical(declaredKey)))
        .findFirst()
        .ifPresent(
            authenticationKey -> {
              throw new IllegalStateException(
                  "MCP connection '%s' declares '%s' under spring.ai.mcp.client.stdio.connections, which a stdio"
                      .formatted(connectionName, authenticationKey)
                      + " connection does not accept. Such a connection runs a local process and identifies itself by being"
                      + " that process, so there is no credential to choose and nothing would read this key. Declare the"
                      + " connection under spring.ai.mcp.client.streamable-http.connections to reach a server over HTTP"
                      + " with a credential.");
            });
  }

  private void add(McpConnection connection) {
    McpConnection alreadyDeclared =
        connectionsByName.putIfAbsent(connection.name(), connection);
    if (alreadyDeclared != null) {
      // Logged rather than thrown: the first declaration is kept.
      LoggerUtils.CHAT_LOGGER
          .atWarn()
          .log(
              () ->
                  "MCP connection '%s' is declared under more than one transport, as %s and as %s. Keeping the"
                          .formatted(connection.name(), alreadyDeclared, connection)
                      + " first; drop one of the declarations so the connection has one url and one authentication.");
    }
  }

  private static void rejectUnknownKeys(
      String connectionsPrefix, Set<String> acceptedKeys, Environment environment) {
    declaredKeysByConnection(connectionsPrefix, environment)
        .forEach(
            (connectionName, declaredKeys) -> {
              // A HashSet, so the unknown keys appear in the message in no fixed order.
              Set<String> unknownKeys =
                  declaredKeys.stream()
                      .filter(declaredKey -> !acceptedKeys.contains(canonical(declaredKey)))
                      .collect(Collectors.toCollection(HashSet::new));
              if (unknownKeys.isEmpty()) {
                return;
              }
              throw new IllegalStateException(
                  "MCP connection '%s' declares %s".formatted(connectionName, unknownKeys)
                      + " under %s".formatted(connectionsPrefix)
                      + ", which is not among the keys a connection accepts: %s".formatted(acceptedKeys)
                      + ". Nothing reads the unknown ones, so leaving them would let the connection run on"
                      + " settings it does not have — a misspelt 'authentication' in particular leaves it sending no"
                      + " credential at all.");
            });
  }

  /**
   * The key names written under each connection, in the spelling they were written.
   *
   * <p>Only iterable property sources are read.
   */
  private static Map<String, Set<String>> declaredKeysByConnection(
      String connectionsPrefix, Environment environment) {
    ConfigurationPropertyName connectionsName =
        ConfigurationPropertyName.of(connectionsPrefix);
    // For "spring.ai.mcp.client.stdio.connections" this is 6, so in
    // "...connections.weather.command" element 6 is the connection name "weather" and element 7
    // the key "command".
    int connectionNameIndex = connectionsName.getNumberOfElements();

    Map<String, Set<String>> keysByConnection = new LinkedHashMap<>();
    for (ConfigurationPropertySource propertySource :
        ConfigurationPropertySources.get(environment)) {
      // Sources that cannot list their names are skipped; a key declared only there is neither
      // collected nor checked.
      if (!(propertySource
          instanceof IterableConfigurationPropertySource listableSource)) {
        continue;
      }
      listableSource.stream()
          .filter(connectionsName::isAncestorOf)
          // A key under a declared connection, never the bare connection name.
          .filter(
              propertyName ->
                  propertyName.getNumberOfElements() > connectionNameIndex + 1)
          .forEach(
              propertyName ->
                  keysByConnection
                      .computeIfAbsent(
                          propertyName.getElement(
                              connectionNameIndex, ConfigurationPropertyName.Form.ORIGINAL),
                          key -> new TreeSet<>())
                      .add(
                          propertyName.getElement(
                              connectionNameIndex + 1,
                              ConfigurationPropertyName.Form.ORIGINAL)));
    }
    return keysByConnection;
  }

  /** Every key a connection may write, read off the bean's own properties. */
  private static Set<String> acceptedKeysOf(
      Class<? extends McpConnectionProperties> connectionType) {
    return Arrays.stream(BeanUtils.getPropertyDescriptors(connectionType))
        // A property that can be written is a key a file can write.
        .filter(property -> property.getWriteMethod() != null)
        .map(FeatureDescriptor::getName)
        .map(McpConnections::canonical)
        .collect(Collectors.toUnmodifiableSet());
  }

  /** A key with surrounding whitespace, case, dashes and underscores ignored. */
  private static String canonical(String key) {
    // For example " Auth_Entication" and "authen-tication" both become "authentication".
    return key.trim().toLowerCase(Locale.ROOT).replace("-", "").replace("_", "");
  }
}
