package com.ixdaro.tech.excel.addin.service.private_.distribution;

import com.ixdaro.tech.excel.addin.service.private_.service.ContextValueDescription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Merger class for {@link ContextValueDescription}. To merge 2 existing {@link
 * ContextValueDescription} after the distributed broadcast (ie. gather all the respondents to a
 * {@link ContextValueRequest}). The merging restriction is that the current value of a
 * ContextValueDescription must be the same on all of the cluster members. The list of discrete
 * values for the ContextValueDescription will be merged without duplicates.
 */
public class ContextValueMerger {

  /**
   * Holds one description per context value key. The first description stored for a key is the one
   * later descriptions are merged into, so it is changed in place.
   */
  protected final Map<String, ContextValueDescription> mergedValues = new HashMap<>();

  public void merge(ContextValueDescription toMerge) {
    if (seen(toMerge)) {
      mergeSeenValue(toMerge);
    } else {
      this.mergedValues.put(toMerge.getContextValueKey(), toMerge);
    }
  }

  protected boolean seen(ContextValueDescription contextValueDescription) {
    return this.mergedValues.containsKey(contextValueDescription.getContextValueKey());
  }

  protected ContextValueDescription getExistingContextValueDescription(
      ContextValueDescription contextValueDescription) {
    return this.mergedValues.get(contextValueDescription.getContextValueKey());
  }

  /**
   * Discrete values are unioned before the current values are compared, so when the exception is
   * thrown the union has already been written to the stored description.
   */
  protected void mergeSeenValue(ContextValueDescription toAdd) {
    ContextValueDescription existing = getExistingContextValueDescription(toAdd);
    if (existing.isDiscrete()) {
      addValues(toAdd);
    }
    if (!existing.getCurrentValue().equals(toAdd.getCurrentValue())) {
      throw new IllegalArgumentException(
          "Current value should be the same on all the members of the cluster for the context value "
              + getExistingContextValueDescription(toAdd).getContextValueKey());
    }
  }

  /**
   * The HashSet keeps no order: [a, b] merged with [b, c] gives a, b and c in any order.
   */
  protected void addValues(ContextValueDescription toAdd) {
    final Set<String> unionNoDuplicates =
        new HashSet<>(getExistingContextValueDescription(toAdd).getAvailableValuesIfDiscrete());
    unionNoDuplicates.addAll(toAdd.getAvailableValuesIfDiscrete());
    getExistingContextValueDescription(toAdd)
        .setAvailableValuesIfDiscrete(new ArrayList<>(unionNoDuplicates));
  }

  /**
   * Returns a new list, so callers can change it without touching the map.
   */
  public List<ContextValueDescription> values() {
    return new ArrayList<>(this.mergedValues.values());
  }
}
