package com.ixdaro.ai.chat.private_.service.toolcallback;

import com.ixdaro.activepivot.core.intf.internal.security.IContextValuePropagator;

import lombok.experimental.UtilityClass;

import org.springframework.ai.tool.ToolCallbackProvider;
import org.springframework.ai.tool.method.MethodToolCallbackProvider;

/** Helpers for building {@link ToolCallbackProvider}s suited to the chat module. */
@UtilityClass
public class ToolCallbackProviders {

  /**
   * Wraps every {@code @Tool} method of the given {@code toolObjects} so that the caller's
   * {@link IContextValuePropagator} is re-bound to every tool call, then filtered down to the
   * given {@link ToolCapabilityPolicy}.
   *
   * @param contextValuePropagator the propagator to restore around every call
   * @param policy the capability policy
   * @param toolObjects the objects exposing {@code @Tool} methods
   * @return the wrapped, filtered tool callback provider
   */
  public static ToolCallbackProvider wrap(
      final IContextValuePropagator contextValuePropagator,
      final ToolCapabilityPolicy policy,
      final Object... toolObjects) {
    final ToolCallbackProvider bare =
        MethodToolCallbackProvider.builder().toolObjects(toolObjects).build();
    return CapabilityFilteredToolCallbackProvider.wrap(
        CancellableToolCallback.wrapAll(bare, contextValuePropagator), policy, toolObjects);
  }
}
