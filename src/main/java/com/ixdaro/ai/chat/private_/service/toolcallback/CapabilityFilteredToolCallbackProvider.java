package com.ixdaro.ai.chat.private_.service.toolcallback;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.ai.tool.ToolCallback;
import org.springframework.ai.tool.ToolCallbackProvider;
import org.springframework.ai.tool.annotation.Tool;
import org.springframework.ai.tool.support.ToolUtils;
import org.springframework.aop.support.AopUtils;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ReflectionUtils;

/**
 * Builds the {@link ToolCallbackProvider} exposed to the model, restricted to the tools allowed by
 * the {@link ToolCapabilityPolicy}.
 *
 * @see ToolCapabilityPolicy
 */
public final class CapabilityFilteredToolCallbackProvider {

  private CapabilityFilteredToolCallbackProvider() {}

  /**
   * A tool's declared capability.
   *
   * @param name The capability name
   * @param extra Whether the tool is an extra tool (not requested unless named in {@code
   *     atoti.ai.tools.extra-tools})
   */
  private record DeclaredCapability(String name, boolean extra) {}

  /**
   * Restricts {@code delegate} to the {@link ToolCallback}'s matching the {@link
   * ToolCapability} annotations on {@code toolObjects}: standard tools must be {@linkplain
   * ToolCapabilityPolicy#isAllowed allowed} by the {@code policy}, an extra tool must additionally
   * be {@linkplain ToolCapabilityPolicy#isExtraToolRequested requested} and the {@code policy}
   * must {@linkplain ToolCapabilityPolicy#allowsExperimentalTools allow experimental tools}.
   *
   * @param delegate The provider of every tool callback
   * @param policy The capability policy
   * @param toolObjects The tool objects whose {@link Tool} and {@link ToolCapability} annotations
   *     are scanned
   * @return A provider of the allowed tool callbacks only
   */
  public static ToolCallbackProvider wrap(
      final ToolCallbackProvider delegate,
      final ToolCapabilityPolicy policy,
      final Object... toolObjects) {
    Map<String, DeclaredCapability> declared = new HashMap<>();
    // A tool name declared by several objects keeps the capability of the object scanned last.
    Arrays.stream(toolObjects).forEach(tool -> declared.putAll(scanCapabilities(tool)));
    // Evaluated once, here; since isUsable can throw, a misconfigured extra tool fails the whole
    // wrap call.
    Set<String> allowed =
        declared.entrySet().stream()
            .filter(entry -> isUsable(entry.getKey(), entry.getValue(), policy))
            .map(Map.Entry::getKey)
            .collect(Collectors.toSet());
    // Callbacks are read once at wrap time, and any callback whose name has no declared capability
    // is left out.
    return ToolCallbackProvider.from(
        Arrays.stream(delegate.getToolCallbacks())
            .filter(callback -> allowed.contains(callback.getToolDefinition().name()))
            .toList());
  }

  /**
   * Whether the tool is usable, as described on {@link #wrap}. Fails fast on the configuration
   * mistakes named there.
   */
  private static boolean isUsable(
      final String toolName,
      final DeclaredCapability declared,
      final ToolCapabilityPolicy policy) {
    // A standard tool only needs its capability to be allowed.
    if (!declared.extra()) {
      return policy.isAllowed(declared.name());
    }
    // An unrequested extra tool is skipped silently, whatever the experimental or capability
    // settings; only requested extras can fail.
    if (!policy.isExtraToolRequested(toolName)) {
      return false;
    }
    // The experimental switch is checked before the capability, so with both wrong only this
    // message is reported.
    if (!policy.allowsExperimentalTools()) {
      throw new IllegalStateException(
          "Tool '"
              + toolName
              + "' is listed in 'atoti.ai.tools.extra-tools' but experimental tools are not enabled."
              + " Set 'atoti.ai.tools.experimental=true' to enable it, or remove it from the list.");
    }
    if (!policy.isAllowed(declared.name())) {
      throw new IllegalStateException(
          "Tool '"
              + toolName
              + "' is listed in 'atoti.ai.tools.extra-tools' but its '"
              + declared.name()
              + "' capability is refused. Set 'atoti.ai.tools.capabilities."
              + declared.name()
              + "=allow' to enable it, or remove it from the list.");
    }
    return true;
  }

  /**
   * Collects each {@link Tool} method's {@link ToolCapability}, keyed by the tool name, including
   * the inherited methods, through {@link ReflectionUtils#doWithMethods}.
   */
  private static Map<String, DeclaredCapability> scanCapabilities(final Object toolObject) {
    // Scans the class behind any AOP proxy, where the tool annotations are declared.
    Class<?> targetClass = AopUtils.getTargetClass(toolObject);
    Map<String, DeclaredCapability> capabilities = new HashMap<>();
    ReflectionUtils.doWithMethods(
        targetClass,
        method -> {
          // Methods that are not tools are skipped
          if (AnnotationUtils.findAnnotation(method, Tool.class) == null) {
            return;
          }
          // `findMergedAnnotation` also finds the capability when used as a meta-annotation
          ToolCapability capability =
              AnnotatedElementUtils.findMergedAnnotation(method, ToolCapability.class);
          String toolName = ToolUtils.getToolName(method);
          // A tool lacking a capability fails the whole wrap rather than being left out.
          if (capability == null) {
            throw new IllegalStateException(
                "Tool '"
                    + toolName
                    + "' on "
                    + targetClass.getName()
                    + " is annotated with @Tool but has no @ToolCapability.");
          }
          // If the same tool name turns up on several visited methods, the last one visited wins.
          capabilities.put(toolName, new DeclaredCapability(capability.value(), capability.extra()));
        });
    return capabilities;
  }
}
