package com.ixdaro.ai.autoexplain.private_.utils;

import com.ixdaro.activepivot.core.impl.internal.context.impl.ContextValueAdapter;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IUserAuthentication;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ISubCubeProperties;
import com.ixdaro.ai.autoexplain.private_.service.utils.LoggerUtils;
import com.ixdaro.ai.postprocessors.private_.contextservice.comparingparameter.ComparingParameterContextValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.experimental.UtilityClass;

import org.jspecify.annotations.Nullable;

/** Utils to validate and convert context values sent by the client */
@UtilityClass
public class WidgetContextValuesUtils {

  /**
   * Decodes and validates the context values sent by the client. Removes context values that cannot
   * be set by a client and extracts the cube filter.
   *
   * @param context the encoded context values sent by the client
   * @return record with the extracted cube filter and the validated context values
   */
  public static WidgetContextValues decode(@Nullable Map<String, String> context) {
    // Null and empty input both return the shared EMPTY instance without decoding.
    if (context != null && !context.isEmpty()) {
      final List<IContextValue> decoded = ContextValueAdapter.createFromRegistry().decode(context);
      ICubeFilter cubeFilter = null;
      // Sized to the decoded count, which is the upper bound once the filter and dropped values
      // are skipped.
      final List<IContextValue> contextValues = new ArrayList<>(decoded.size());
      for (IContextValue contextValue : decoded) {
        // This check runs before isDropped, so a cube filter is always extracted rather than
        // dropped. If several cube filters are decoded, the last one wins.
        if (contextValue instanceof ICubeFilter widgetCubeFilter) {
          cubeFilter = widgetCubeFilter;
          continue;
        }
        // Authentication, sub-cube properties and the comparing parameter are discarded with a
        // warning. They are never passed on as widget values.
        if (isDropped(contextValue)) {
          LoggerUtils.LOGGER_AUTOEXPLAIN
              .atWarn()
              .log(
                  () ->
                      "Ignoring the context value "
                          + contextValue.getContextInterface().getSimpleName()
                          + " sent with "
                          + "the Auto-explain request: it cannot be set by a client.");
          continue;
        }
        contextValues.add(contextValue);
      }
      return new WidgetContextValues(cubeFilter, contextValues);

    } else {
      return WidgetContextValues.EMPTY;
    }
  }

  private static boolean isDropped(final IContextValue contextValue) {
    return contextValue instanceof IUserAuthentication
        || contextValue instanceof ISubCubeProperties
        || contextValue instanceof ComparingParameterContextValue;
  }

  /**
   * DTO containing validated cube filter and context values, sent by the user, to be prepared and
   * used to compute auto explain metrics.
   */
  public record WidgetContextValues(
      @Nullable ICubeFilter cubeFilter, List<IContextValue> contextValues) {
    /**
     * The cube filter is null here, so callers must handle a missing filter.
     */
    public static final WidgetContextValues EMPTY =
        new WidgetContextValues(null, List.of());
  }
}
