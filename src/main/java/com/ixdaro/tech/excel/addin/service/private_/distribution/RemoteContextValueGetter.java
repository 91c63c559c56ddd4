/*
 * Chooses between two context value getters for each pivot id: the distributed one when the
 * isDistributed predicate accepts the id, and the local one otherwise.
 */
package com.ixdaro.tech.excel.addin.service.private_.distribution;

import com.ixdaro.tech.excel.addin.service.private_.service.ContextValueDescription;
import com.ixdaro.tech.excel.addin.service.private_.service.IContextValueGetter;

import java.util.List;
import java.util.function.Predicate;

import lombok.RequiredArgsConstructor;

/**
 * Get the {@link ContextValueDescription} for either
 * <ol>
 *   <li> a distributed pivot
 *   <li> a non-distributed pivot
 * </ol>
 */
@RequiredArgsConstructor
public class RemoteContextValueGetter implements IContextValueGetter {

  /**
   * Tested on every call, so whether a pivot counts as distributed is decided again at each
   * lookup.
   */
  private final Predicate<String> isDistributed;
  private final IContextValueGetter localContextValueGetter;
  private final IContextValueGetter distributedContextValueGetter;

  @Override
  public List<ContextValueDescription> getContextValues(String pivotId) {
    if (isDistributed.test(pivotId)) {
      return distributedContextValueGetter.getContextValues(pivotId);
    }
    // Reached for every id the predicate rejects.
    return localContextValueGetter.getContextValues(pivotId);
  }

}
