// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.impl.internal.query.impl;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.BiFunction;

/** Runs work against a cube version. */
public final class ActivePivotSyncUtils {

	private ActivePivotSyncUtils() {
	}

	/**
	 * Runs the task against the version and completes the returned stage with the task's result.
	 *
	 * @param task given a future it may complete and return, and the version; returns the result's future
	 */
	public static <A> CompletionStage<A> computeAsync(
			final IActivePivotVersion version,
			final BiFunction<CompletableFuture<A>, IActivePivotVersion, Future<A>> task) {
		final Future<A> future = task.apply(new CompletableFuture<>(), version);
		if (future instanceof CompletableFuture<A> stage) {
			return stage;
		}
		return CompletableFuture.supplyAsync(() -> {
			try {
				return future.get();
			} catch (final InterruptedException | ExecutionException e) {
				throw new CompletionException(e);
			}
		});
	}
}
