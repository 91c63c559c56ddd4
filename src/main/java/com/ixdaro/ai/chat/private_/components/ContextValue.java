package com.ixdaro.ai.chat.private_.components;

import com.ixdaro.activepivot.server.json.api.discovery.ContextValueDiscovery;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;

import org.jspecify.annotations.Nullable;

/**
 * Used to transmit context value information to the user: the property to set, the type of value
 * it accepts and the value the cube applies.
 */
@Data
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@SuppressWarnings("NullAway")
public class ContextValue {

  /**
   * Public no-arg constructor for JSON deserialization. The full constructor is private, so code
   * builds instances through create.
   */
  public ContextValue() {}

  /**
   * @param name Name of the context value property.
   * @param type Type of value the context value accepts.
   * @param value Value the cube applies, or null when the cube sets none.
   */
  private ContextValue(final String name, final String type, final @Nullable String value) {
    this.name = name;
    this.type = type;
    this.value = value;
  }

  /**
   * Creates a {@link ContextValue} instance.
   *
   * @param name name of the context value property; may differ from the discovery's name when a
   *     placeholder has been completed
   * @param contextValueDiscovery discovery of the context value, giving its type
   * @param value value the cube applies, or null when the cube sets none
   * @return context value instance
   */
  public static ContextValue create(
      final String name,
      final ContextValueDiscovery contextValueDiscovery,
      final @Nullable String value) {
    return new ContextValue(name, contextValueDiscovery.getType(), value);
  }

  /**
   * Name of the context value property.
   */
  private String name;

  /**
   * Type of value the context value accepts, e.g. "BOOL", "INTEGER" or "ENUM(a,b)".
   */
  private String type;

  /**
   * Value the cube applies when a query does not override it.
   */
  private @Nullable String value;
}
