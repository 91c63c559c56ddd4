/*
 * Answers a ContextValueRequest on a node by reading the context values for the pivot's
 * master-branch head. handleMessage schedules the work through ActivePivotSyncUtils.computeAsync.
 * executeAsyncInQuery captures the caller's security details, sets them again on the thread that
 * builds the answer with a LocalContextValueGetter and a ContextValueDecorator, and clears them
 * once the answer is built.
 */
package com.ixdaro.tech.excel.addin.service.private_.distribution;

import com.ixdaro.activepivot.core.impl.internal.query.impl.ActivePivotSyncUtils;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.internal.security.IContextValueManager;
import com.ixdaro.activepivot.dist.common.impl.internal.messenger.IInternalDistributedMessenger;
import com.ixdaro.activepivot.dist.common.impl.internal.messenger.handler.IMessageHandler;
import com.ixdaro.activepivot.dist.impl.avinternal.messenger.message.BroadcastEnvelope;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.api.security.ISecurityDetails;
import com.ixdaro.tech.core.api.security.ISecurityFacade;
import com.ixdaro.tech.excel.addin.service.private_.local.LocalContextValueGetter;
import com.ixdaro.tech.excel.addin.service.private_.service.ContextValueDecorator;
import com.ixdaro.tech.excel.addin.service.private_.service.ContextValueDescription;
import com.ixdaro.tech.mvcc.api.IEpoch;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Future;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ContextValueRequestHandler
    implements IMessageHandler<ContextValueRequest, ContextValueRequest.ContextValueRequestAnswer> {

  /**
   * Source of the context value manager and of its security facade for each request.
   */
  private final IInternalDistributedMessenger messenger;

  @Override
  public CompletionStage<ContextValueRequest.ContextValueRequestAnswer> handleMessage(
      BroadcastEnvelope<ContextValueRequest> message, IMultiVersionActivePivot pivot)
      throws IxdaRoException {
    return ActivePivotSyncUtils.computeAsync(
        pivot.getHead(IEpoch.MASTER_BRANCH_NAME), (completer, pivotVersion) -> executeAsyncInQuery(pivotVersion));
  }

  /**
   * Only the pivot id is taken from the version, and the lookup itself goes through the
   * messenger's context value manager.
   */
  private Future<ContextValueRequest.ContextValueRequestAnswer> executeAsyncInQuery(IActivePivotVersion pivotVersion) {
    final ISecurityFacade securityFacade =
        this.messenger.getContextValueManager().getSecurityFacade();
    // The snapshot is taken here, on the calling thread, so that it can be set again on the thread
    // that runs the supplier.
    final ISecurityDetails securityDetails = securityFacade.snapshotSecurityDetails();
    final String pivotId = pivotVersion.getId();
    return CompletableFuture.supplyAsync(
        () -> {
          securityFacade.setSecurityDetails(securityDetails);
          try {
            final IContextValueManager contextValueManager =
                this.messenger.getContextValueManager();
            final List<ContextValueDescription> contextValues =
                new LocalContextValueGetter(contextValueManager, new ContextValueDecorator())
                    .getContextValues(pivotId);
            return new ContextValueRequest.ContextValueRequestAnswer(contextValues);
          } finally {
            // Clearing in finally keeps the details from staying on the worker thread, even when
            // the lookup throws.
            securityFacade.clearSecurityDetails();
          }
        });
  }
}
