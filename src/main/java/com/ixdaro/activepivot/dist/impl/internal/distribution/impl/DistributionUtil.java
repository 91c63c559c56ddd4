package com.ixdaro.activepivot.dist.impl.internal.distribution.impl;

import static com.ixdaro.activepivot.dist.common.impl.internal.logger.DistributionLoggerConstants.DISTRIBUTION_INFRA_MESSENGER_LOGGER;

import com.ixdaro.activepivot.core.impl.internal.cube.IInternalActivePivotSchema;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotSchema;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.dist.common.impl.internal.messenger.IClusterView;
import com.ixdaro.activepivot.dist.common.impl.internal.messenger.impl.EmptyClusterView;
import com.ixdaro.activepivot.dist.datanode.impl.api.cube.IMultiVersionDataActivePivot;
import com.ixdaro.activepivot.dist.impl.api.cube.IMultiVersionDistributedActivePivot;
import com.ixdaro.activepivot.dist.impl.avinternal.messenger.IDistributedMessenger;
import com.ixdaro.tech.core.api.agent.IAgent;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Utility class for the distribution
 *
 */
public class DistributionUtil {

  /**
   * The runtime name is JVM-specific; on common JVMs it joins the process id and the host name, so
   * it is not a bare host name.
   */
  public static final String HOST_NAME = ManagementFactory.getRuntimeMXBean().getName();

  /**
   * Only static helpers; never instantiated.
   */
  private DistributionUtil() {}

  /**
   * Wait for a specific number of members to join the cluster
   *
   * @param membersToWait the number of members to wait for
   * @param messenger the distributed messenger that can be used to synchronize the view
   * @param timeout the maximum time to wait for
   * @throws InterruptedException if the current thread is interrupted while waiting
   * @throws TimeoutException if the timeout is reached before all the members have joined
   */
  public static void awaitMembers(
      final int membersToWait, final IDistributedMessenger messenger, final long timeout)
      throws InterruptedException, TimeoutException {
    final long startTime = System.nanoTime();
    // This is an absolute deadline, not a duration; the timeout is read in seconds. For example,
    // timeout 10 gives startTime + 10,000,000,000 ns.
    final long deadlineNanos = startTime + TimeUnit.SECONDS.toNanos(timeout);
    boolean allMembersJoined = false;
    // We need to wait for a stable view and not any view
    do {
      // A missing view counts as a view with no members, so the loop keeps waiting for one to
      // appear.
      IClusterView clusterView =
          messenger.getView() != null ? messenger.getView() : EmptyClusterView.getInstance();
      // Recomputed on each pass, so all waits together share the single deadline instead of each
      // getting the full timeout.
      long waitTime = deadlineNanos - System.nanoTime();
      // Ensure the master has its view installed
      if (clusterView.getClusterMembers().size() == membersToWait) {
        DISTRIBUTION_INFRA_MESSENGER_LOGGER.debug("Waiting the view to be set...");
        // Any TimeoutException or InterruptedException from the messenger propagates and ends the
        // wait.
        messenger.awaitViewNotification(clusterView.getViewId(), waitTime, TimeUnit.NANOSECONDS);
        // The message is built in a lambda, so the members are only formatted when debug logging
        // is on.
        DISTRIBUTION_INFRA_MESSENGER_LOGGER
            .atDebug()
            .log(
                () ->
                    "Successfully waited "
                        + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime)
                        + " ms for "
                        + clusterView.getClusterMembers());
        // The only way out of the loop other than an exception thrown by the messenger.
        allMembersJoined = true;
      } else {
        DISTRIBUTION_INFRA_MESSENGER_LOGGER.debug(
            "Awaiting new view since the expected number of members do not match. Current viewAwaiting new view: {}",
            clusterView.getClusterMembers());
        // Blocks until a view with a different id appears, then the loop reads the view again and
        // re-checks its size.
        messenger.awaitNewView(clusterView.getViewId(), waitTime, TimeUnit.NANOSECONDS);
        DISTRIBUTION_INFRA_MESSENGER_LOGGER.debug(
            "A new view with the following members has appeared, we need to keep waiting: {}",
            clusterView.getClusterMembers());
      }
    } while (!allMembersJoined);
  }

  /**
   * Stop all messengers, trying to do it cleanly by waiting that we reached a stable view. If the
   * messenger has not changed view between the last stop and the current view, we also wait for the
   * view to change. By doing so, we ensure that the messenger have effectively noticed it lost a
   * member (if it was its case of course).
   *
   * @param messengers the list of messengers to stop
   * @param lastQuitViewIds the last view id that has been seen when stopping a messenger, by
   *     cluster id
   */
  protected static void stopMessengers(
      final List<IDistributedMessenger> messengers, final Map<String, Long> lastQuitViewIds) {
    // A null or empty list is a no-op.
    if (messengers == null || messengers.isEmpty()) {
      return;
    }

    for (final IDistributedMessenger messenger : messengers) {
      // Messengers that are not started are neither awaited nor stopped, and no view id is
      // recorded for them.
      if (messenger.getStatus() != IAgent.State.STARTED) {
        continue;
      }
      // Read while the messenger is still running, for use in the log lambdas below.
      final String address = messenger.getAddressAsString();
      try {
        // Wait for a stable view, ensuring the view is different form the last one we saw when we
        // stopped that messenger
        /*
         When a member leaves the cluster, the messenger will wait a few seconds to detect that the member has really left.
         During this time, the view will still contain the member, as the messenger still allows the member to rejoin it.
         As a view can contain the same set of member ids, but not be the same view, we keep track of all viewIds of all cluster involved,
         so that we can be sure that the messenger has really updated its view before continuing.
        */
        final Long lastQuitViewId = lastQuitViewIds.get(messenger.getView().getClusterId());
        final long viewId = messenger.getView().getViewId();
        // If the view has not changed since the last messenger of the same cluster stopped, this
        // one may not have noticed that member leaving yet, so it waits for a newer view.
        if (lastQuitViewId != null && viewId == lastQuitViewId) {
          // Each wait is capped at 30 s. A failure is only logged, so a slow cluster delays the
          // stop but does not prevent it.
          messenger.awaitNewView(viewId, 30, TimeUnit.SECONDS);
        } else {
          messenger.awaitViewNotification(viewId, 30, TimeUnit.SECONDS);
        }
      } catch (InterruptedException | TimeoutException | RuntimeException e) {
        if (e instanceof InterruptedException) {
          // Restores the interrupt flag. The loop still goes on to stop this and the remaining
          // messengers.
          Thread.currentThread().interrupt();
        }
        DISTRIBUTION_INFRA_MESSENGER_LOGGER
            .atWarn()
            .setCause(e)
            .log(() -> "Issue while waiting for a stable view for " + address);
      }
      // Recorded after the wait and before stopping, so the next messenger of the same cluster in
      // the list must see a later view than this one. The list order therefore matters.
      lastQuitViewIds.put(messenger.getView().getClusterId(), messenger.getView().getViewId());
      try {
        // Failures are logged rather than thrown, so one bad messenger does not keep the others
        // running.
        messenger.stop();
      } catch (Exception e) {
        DISTRIBUTION_INFRA_MESSENGER_LOGGER
            .atWarn()
            .setCause(e)
            .log(() -> "Issue while stopping the messenger for " + address);
      }
    }
  }

  /**
   * Stop all messengers, trying to do it cleanly by waiting that we reached a stable view.
   *
   * @param messengers the list of messengers to stop
   */
  public static void stopMessengers(final List<IDistributedMessenger> messengers) {
    // With an empty map, no view has been seen yet, so the first messenger of each cluster only
    // waits for its current view.
    stopMessengers(messengers, new HashMap<>());
  }

  /**
   * Stops the data feeding and query distribution of all the pivots in the schema. If the schema is
   * already stopped, this method does nothing; pivots that do not implement the distributed
   * interfaces are ignored.
   *
   * @param schema The schema to stop distribution of
   */
  protected static void stopSchemaDistribution(IActivePivotSchema schema) {
    // The schema must implement IInternalActivePivotSchema, or the cast throws ClassCastException.
    if (((IInternalActivePivotSchema) schema).getStatus() == IAgent.State.STOPPED) {
      return;
    }
    for (String pivotId : schema.getPivotIds()) {
      IMultiVersionActivePivot pivot = schema.retrieveActivePivot(pivotId);
      // Not an else-if: a pivot implementing both interfaces has both distributions stopped.
      if (pivot instanceof IMultiVersionDistributedActivePivot queryPivot) {
        queryPivot.stopDistribution();
      }
      if (pivot instanceof IMultiVersionDataActivePivot dataPivot) {
        dataPivot.stopDistribution();
      }
    }
  }

  /**
   * Stops the data feeding and query distribution of all the given schemas. Schemas that are already
   * stopped and pivots that do not implement the distributed interfaces are ignored.
   *
   * @param schemas The schemas to stop distribution of
   */
  public static void stopSchemasDistribution(IActivePivotSchema... schemas) {
    // A null array is a no-op. A null element still fails in stopSchemaDistribution with a
    // NullPointerException.
    if (schemas == null) {
      return;
    }
    for (IActivePivotSchema schema : schemas) {
      stopSchemaDistribution(schema);
    }
  }

  /**
   * Starts the data feeding and query distribution of all the pivots of the manager
   *
   * @param manager The manager to start distribution of
   */
  public static void startDistribution(IActivePivotManager manager) {
    // Unlike the stop path, there is no status check: every pivot of the manager is started. A
    // pivot implementing both interfaces gets both calls.
    for (IMultiVersionActivePivot pivot : manager.getActivePivots().values()) {
      if (pivot instanceof IMultiVersionDistributedActivePivot queryPivot) {
        queryPivot.startDistribution();
      }
      if (pivot instanceof IMultiVersionDataActivePivot dataPivot) {
        dataPivot.startDistribution();
      }
    }
  }

  /**
   * Stops the data feeding and query distribution of all the pivots of the manager
   *
   * @param manager The manager to stop distribution of
   */
  public static void stopDistribution(IActivePivotManager manager) {
    stopSchemasDistribution(manager.getSchemas().values().toArray(new IActivePivotSchema[0]));
  }
}
