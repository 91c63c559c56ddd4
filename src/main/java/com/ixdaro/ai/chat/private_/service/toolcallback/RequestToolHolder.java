package com.ixdaro.ai.chat.private_.service.toolcallback;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.springframework.ai.tool.ToolCallback;

/**
 * Transports the {@link ToolCallback}s of the current chat request to their consumers, through a
 * {@link ThreadLocal}.
 *
 * <p>The tools are bound on the thread serving the request and resolved by name from there, until
 * {@link #clear()} releases them.</p>
 */
public class RequestToolHolder {

  /** The tools of the current thread, keyed by tool name. */
  private final ThreadLocal<Map<String, ToolCallback>> current = new ThreadLocal<>();

  /** The names of the client tools disclosed on the current thread. */
  private final ThreadLocal<Set<String>> disclosedClientToolNames = new ThreadLocal<>();

  /**
   * Binds the tools of the request being served on the current thread, replacing anything bound
   * before. Must be paired with {@link #clear()} once the scope is done.
   */
  public void bind(final @Nullable List<ToolCallback> tools) {
    final Map<String, ToolCallback> byName = new HashMap<>();
    if (tools != null) {
      for (final ToolCallback tool : tools) {
        byName.put(tool.getToolDefinition().name(), tool);
      }
    }
    current.set(byName);
  }

  /**
   * Binds additional tools for the current thread, without replacing what {@link #bind} set; a
   * tool with the name of an already bound one replaces it.
   */
  public void bindAdditional(final @Nullable List<ToolCallback> tools) {
    if (tools == null || tools.isEmpty()) {
      return;
    }
    Map<String, ToolCallback> byName = current.get();
    if (byName == null) {
      byName = new HashMap<>();
      current.set(byName);
    }
    for (final ToolCallback tool : tools) {
      byName.put(tool.getToolDefinition().name(), tool);
    }
  }

  /**
   * Returns the tool bound to {@code toolName} for the current thread, or {@code null}
   * if none is bound.
   *
   * @param toolName the name of the tool to resolve
   * @return the bound tool, or {@code null}
   */
  public @Nullable ToolCallback resolve(final String toolName) {
    final Map<String, ToolCallback> byName = current.get();
    return (byName == null) ? null : byName.get(toolName);
  }

  /** Releases the tools and the disclosed tool names bound for the current thread. */
  public void clear() {
    current.remove();
    disclosedClientToolNames.remove();
  }

  // -- Discovery disclosure ---------------------------------------------------------------------

  /** Discloses the given client tools for the current thread, until {@link #clear()}. */
  public void discloseClientTools(final List<ToolCallback> tools) {
    Set<String> disclosed = disclosedClientToolNames.get();
    if (disclosed == null) {
      disclosed = new HashSet<>();
      disclosedClientToolNames.set(disclosed);
    }
    for (final ToolCallback tool : tools) {
      disclosed.add(tool.getToolDefinition().name());
    }
  }

  /** Whether {@code toolName} is a client tool disclosed on the current thread. */
  public boolean isDisclosedClientTool(final String toolName) {
    final Set<String> disclosed = disclosedClientToolNames.get();
    return (disclosed != null) && disclosed.contains(toolName);
  }
}
