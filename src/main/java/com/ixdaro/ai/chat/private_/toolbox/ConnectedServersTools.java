package com.ixdaro.ai.chat.private_.toolbox;

import com.ixdaro.ai.chat.private_.service.toolcallback.ToolCapability;
import com.ixdaro.ai.chat.private_.service.utils.LoggerUtils;
import com.ixdaro.ai.chat.private_.toolbox.components.ConnectedServers;
import com.ixdaro.ai.chat.private_.toolbox.components.CurrentServer;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.springframework.ai.tool.annotation.Tool;
import org.springframework.security.concurrent.DelegatingSecurityContextExecutorService;

/**
 * MCP tool exposing the list of the declared remote MCP servers.
 */
public class ConnectedServersTools {

  /**
   * Upper bound on how long one server is given to answer its reachability probe, so a single slow server cannot
   * stall the whole list.
   */
  private static final Duration REACHABILITY_TIMEOUT = Duration.ofSeconds(10);

  private final ConnectedServers connectedServers;

  private final CurrentServer currentServer;

  /** Upper bound on one reachability probe, as in {@link #REACHABILITY_TIMEOUT}. */
  private final Duration reachabilityTimeout;

  /** Builds the tools, bounding each reachability probe as in {@link #REACHABILITY_TIMEOUT}. */
  public ConnectedServersTools(final ConnectedServers connectedServers, final CurrentServer currentServer) {
    // The public constructor always uses the 10-second default.
    this(connectedServers, currentServer, REACHABILITY_TIMEOUT);
  }

  /** Builds the tools with a specific probe timeout. */
  ConnectedServersTools(
      final ConnectedServers connectedServers, final CurrentServer currentServer, final Duration reachabilityTimeout) {
    // Package-private: only callers in this package can choose a different probe timeout.
    this.connectedServers = connectedServers;
    this.currentServer = currentServer;
    this.reachabilityTimeout = reachabilityTimeout;
  }

  @ToolCapability("read")
  @Tool(name = "getConnectedServers", description = """
      Retrieve the Atoti servers available to answer, starting with the one you are \
      running on, which is marked 'current: true' and whose tools are the ones carrying no prefix. \
      Each other entry is a connected server. Its 'server' field is the name to call it by and \
      the name its tools are prefixed with; 'toolPrefix' is that prefix, present only when its \
      tools really carry one; 'reportedName' is what the server calls itself, which is not an \
      address; 'url' is where the server is, its MCP endpoint excluded, and is absent for a \
      server that has none. Use it to tell the user which \
      servers are available, to say which server an answer came from, or to check whether a \
      server is reachable. To query a server, call one of its own tools; these addresses cannot \
      be called directly.""")
  public List<Map<String, Object>> retrieveConnectedServers() {
    // Probes run in parallel, one virtual thread each. The total wait is roughly one timeout, not
    // the sum: three servers that all hang take about 10 s, not 30 s.
    LoggerUtils.CHAT_LOGGER.debug("Retrieving the connected MCP servers.");
    // Own executor per call, propagating the security context to the probes.
    try (ExecutorService pingExecutor = new DelegatingSecurityContextExecutorService(Executors.newVirtualThreadPerTaskExecutor());) {
      // orTimeout completes the future but does not stop the probe behind it. shutdownNow
      // interrupts probes still running before the executor is closed; without it, closing would
      // wait for a hung probe to finish.
      try {
        // Every probe is started before any join, which is what makes them run concurrently.
        List<CompletableFuture<Map<String, Object>>> descriptions = connectedServers.declared().stream()
            .map(connectedServer -> describeAsync(connectedServer, pingExecutor)).toList();
        // The current server always comes first, then the declared servers in declared order. join
        // cannot throw here, because both exceptionally fallbacks turn failures and timeouts into
        // unreachable entries.
        return Stream.concat(Stream.of(describeCurrentServer()), descriptions.stream().map(CompletableFuture::join))
            .toList();
      } finally {
        pingExecutor.shutdownNow();
      }
    }
  }

  /** The description of {@code connectedServer}, bounded by {@link #reachabilityTimeout}. */
  private CompletableFuture<Map<String, Object>> describeAsync(
      final ConnectedServers.ConnectedServer connectedServer, final ExecutorService pingExecutor) {
    // A failed probe reports the server as unreachable.
    CompletableFuture<Map<String, Object>> description =
        CompletableFuture.supplyAsync(() -> describe(connectedServer), pingExecutor).exceptionally(failure -> {
          // Logged at debug only; the failure still shows in the result as reachable false.
          LoggerUtils.CHAT_LOGGER.atDebug().log(() ->
              "Could not describe MCP server '" + connectedServer.name() + "': " + failure.getMessage());
          return unreachable(connectedServer);
        });
    // A probe that times out also reports the server as unreachable.
    return description.orTimeout(reachabilityTimeout.toMillis(), TimeUnit.MILLISECONDS)
        .exceptionally(e -> unreachable(connectedServer));
  }

  /**
   * The entry for the server the model is running on: never probed, and carrying its address, its version and its
   * instructions.
   */
  private Map<String, Object> describeCurrentServer() {
    // The current server is never probed, so it is always reported as reachable.
    Map<String, Object> server = new LinkedHashMap<>();
    server.put("server", currentServer.name());
    String address = currentServer.address();
    if (address != null) {
      server.put("url", address);
    }
    server.put("current", true);
    server.put("reachable", true);
    // version is left out when null, and instructions when null or blank, rather than written as
    // empty values.
    if (currentServer.version() != null) {
      server.put("version", currentServer.version());
    }
    String instructions = currentServer.instructions();
    if (instructions != null && !instructions.isBlank()) {
      server.put("instructions", instructions);
    }
    return server;
  }

  /** The entry for one declared server. Flat, so the client reads it directly. */
  private Map<String, Object> describe(final ConnectedServers.ConnectedServer connectedServer) {
    // An exception thrown by identify is not caught here; it reaches the fallback in describeAsync
    // and becomes an unreachable entry.
    Map<String, Object> server = named(connectedServer);

    // A quick ping discovers the name the server reports.
    ConnectedServers.ServerIdentity serverIdentity = connectedServers.identify(connectedServer.name());
    // A null identity means the ping got no answer. The server is then reported unreachable with
    // only its base fields.
    server.put("reachable", serverIdentity != null);
    if (serverIdentity != null) {
      server.put("reportedName", serverIdentity.reportedName());
      server.put("version", serverIdentity.version());
      String instructions = serverIdentity.instructions();
      if (instructions != null && !instructions.isBlank()) {
        server.put("instructions", instructions);
      }
    }
    return server;
  }

  /** The entry for a server that could not be probed. Flat, so the client reads it directly. */
  private static Map<String, Object> unreachable(final ConnectedServers.ConnectedServer connectedServer) {
    // An unreachable entry holds only the base fields and reachable false: no reportedName,
    // version or instructions.
    Map<String, Object> server = named(connectedServer);
    server.put("reachable", false);
    return server;
  }

  /** The base entry of {@code connectedServer}: its name, and its url and tool prefix when present. */
  private static Map<String, Object> named(final ConnectedServers.ConnectedServer connectedServer) {
    // Insertion order fixes the output field order: server, url, toolPrefix, then the fields added
    // by the caller.
    Map<String, Object> server = new LinkedHashMap<>();
    server.put("server", connectedServer.name());
    if (connectedServer.url() != null) {
      server.put("url", connectedServer.url());
    }
    if (connectedServer.toolPrefix() != null) {
      server.put("toolPrefix", connectedServer.toolPrefix());
    }
    return server;
  }
}
