package com.ixdaro.ai.postprocessors.private_.contextservice;

import com.ixdaro.activepivot.core.impl.internal.context.impl.ContextValueAdapter;
import com.ixdaro.activepivot.core.impl.internal.contextvalues.QueriedMdxHierarchies;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.ai.postprocessors.private_.contextservice.comparingparameter.ComparingParameterContextValue;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Utilities class to initialize the context dependencies and extract the relevant context objects
 * if present.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class ContextValueRetrieverUtils {

  /**
   * Adds {@link QueriedMdxHierarchies} and the context values supported by the registry to the
   * given set of context value dependencies.
   *
   * @param contextDependencies the set of context value dependencies to modify.
   * @return the modified set of context value dependencies.
   */
  public static Set<Class<? extends IContextValue>> initializeContextDependencies(
      Set<Class<? extends IContextValue>> contextDependencies) {
    // The caller's set is changed in place and the same instance is returned, so it must be
    // mutable; QueriedMdxHierarchies is added first because the getter below reads it.
    contextDependencies.add(QueriedMdxHierarchies.class);
    final ContextValueAdapter contextValueAdapter = ContextValueAdapter.createFromRegistry();
    // Every interface supported by the adapter built from the registry becomes a dependency, so
    // context values contributed through the registry are declared as well.
    contextDependencies.addAll(contextValueAdapter.getSupportedInterfaces());
    return contextDependencies;
  }

  /**
   * Extracts the map of comparing parameters from the context values, if it exists.
   *
   * @param pivot the cube.
   * @return the map of comparing parameter.
   */
  public static Map<LevelIdentifier, List<Object>> getComparingParametersContextValue(
      IActivePivot pivot) {
    final ComparingParameterContextValue comparingParameterContextValue =
        (ComparingParameterContextValue)
            pivot.getContext().get(ComparingParameterContextValue.class);
    // A missing context value means nothing is being compared. Callers get an empty, immutable map
    // rather than null.
    if (comparingParameterContextValue == null) {
      return Collections.emptyMap();
    }
    // This is the map held by the context value, not a copy.
    return comparingParameterContextValue.value();
  }

  /**
   * Extracts the list of queried MDX hierarchies with the highest key, if it exists.
   *
   * @param pivot the cube.
   * @return the queried MDX hierarchies.
   */
  public static List<HierarchyIdentifier> getQueriedMdxHierarchiesContextValue(
      IActivePivot pivot) {
    final QueriedMdxHierarchies queriedMdxHierarchies =
        (QueriedMdxHierarchies) pivot.getContext().get(QueriedMdxHierarchies.class);
    if (queriedMdxHierarchies == null) {
      return List.of();
    }
    // Hierarchy lists are keyed by an int, and only the list under the largest key is kept. For
    // example, with keys 0 and 2 the list under 2 is returned. An empty map gives an empty list.
    return queriedMdxHierarchies.getHierarchies().entrySet().stream()
        .max(Comparator.comparingInt(Map.Entry::getKey))
        .map(Map.Entry::getValue)
        .orElse(List.of());
  }
}
