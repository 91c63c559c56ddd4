/*
 * Collects context value descriptions from every node of a distributed pivot and folds them into
 * one description per key. getContextValues first checks that an authenticated, non-anonymous user
 * is present. It then broadcasts a ContextValueRequest with that user's name under the messenger's
 * default timeout, flattens the non-null answers and merges them with a ContextValueMerger. Any
 * failure along the way surfaces as a ServiceDependencyException, including a current value that
 * differs between nodes.
 */
package com.ixdaro.tech.excel.addin.service.private_.distribution;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.dist.impl.api.cube.IMultiVersionDistributedActivePivot;
import com.ixdaro.activepivot.dist.impl.avinternal.messenger.IDistributedMessenger;
import com.ixdaro.activepivot.dist.impl.avinternal.messenger.message.IBroadcastResult;
import com.ixdaro.activepivot.dist.querynode.internal.cube.IInternalMultiVersionDistributedActivePivot;
import com.ixdaro.activepivot.server.impl.private_.security.SecurityFacadeProvider;
import com.ixdaro.activepivot.server.impl.private_.webservices.AManagerService;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.api.exceptions.service.ServiceDependencyException;
import com.ixdaro.tech.core.api.security.ISecurityDetails;
import com.ixdaro.tech.core.api.security.ISecurityFacade;
import com.ixdaro.tech.excel.addin.service.private_.service.ContextValueDescription;
import com.ixdaro.tech.excel.addin.service.private_.service.IContextValueGetter;

import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * Gather all of the {@link ContextValueDescription} across a cluster, so that only one description
 * per {@link ContextValueDescription#getContextValueKey()} is returned.
 */
public class DistributedContextValueGetter extends AManagerService implements IContextValueGetter {

  /**
   * Supplies the security facade used to snapshot the current caller's details in
   * getContextValues.
   */
  private final SecurityFacadeProvider securityFacadeProvider;

  public DistributedContextValueGetter(IActivePivotManager activePivotManager) {
    this.securityFacadeProvider = new SecurityFacadeProvider();
    setManager(activePivotManager);
  }

  public boolean isDistributed(String pivotId) {
    IMultiVersionActivePivot pivot = getPivot(pivotId);
    // True only when the pivot is an IMultiVersionDistributedActivePivot, which is a different
    // interface from the one getContextValues casts to.
    return pivot instanceof IMultiVersionDistributedActivePivot;
  }

  @Override
  public List<ContextValueDescription> getContextValues(String pivotId) {
    try {
      final IInternalMultiVersionDistributedActivePivot pivot =
          (IInternalMultiVersionDistributedActivePivot) getPivot(pivotId);
      final ISecurityDetails securityDetails =
          ((ISecurityFacade) securityFacadeProvider.create()).snapshotSecurityDetails();
      // Null or anonymous details are rejected before any message is sent.
      if (securityDetails == null || securityDetails.isAnonymous()) {
        throw new IxdaRoException("No valid user authentication was provided");
      }
      final ContextValueRequest request = new ContextValueRequest(securityDetails.getUserName());
      final IDistributedMessenger messenger = pivot.getMessenger();
      final Collection<IBroadcastResult<ContextValueRequest.ContextValueRequestAnswer>> replies =
          messenger.broadcast(request, Duration.ofMillis(messenger.getDefaultTimeout()));
      return mergeReplies(replies);
    } catch (Exception e) {
      throw new ServiceDependencyException(
          "[CTXVAL_META_SRV_EXCEPTION] Impossible to retrieve the available context values", e);
    }
  }

  static List<ContextValueDescription> mergeReplies(
          Collection<IBroadcastResult<ContextValueRequest.ContextValueRequestAnswer>> replies) {
    // Example: two nodes answer key K as discrete, one with values [a, b] and the other with [b,
    // c], and both have the same current value. The result is one K description with a, b and c,
    // in no fixed order because the union passes through a HashSet.
    return mergeValues(contextValuesOf(replies));
  }

  /**
   * Merge the context values received from a broadcast.
   *
   * @param receivedDescriptions the descriptions received from all the answering nodes
   * @return one merged description per context value key
   */
  private static List<ContextValueDescription> mergeValues(List<ContextValueDescription> receivedDescriptions) {
    final ContextValueMerger valuesMerger = new ContextValueMerger();
    for (ContextValueDescription contextValueDescription : receivedDescriptions) {
      valuesMerger.merge(contextValueDescription);
    }
    return valuesMerger.values();
  }

  /**
   * Flattens the context values of all the non-null broadcast answers.
   *
   * @param replies broadcast replies
   * @return list of {@link ContextValueDescription}s from the non-null answers
   */
  private static List<ContextValueDescription> contextValuesOf(
      Collection<IBroadcastResult<ContextValueRequest.ContextValueRequestAnswer>> replies) {
    // Null answers are dropped, and an empty reply collection yields an empty list.
    return replies.stream()
        .map(IBroadcastResult::getAnswer)
        .filter(Objects::nonNull)
        .flatMap(answer -> answer.contextValues().stream())
        .toList();
  }

}
