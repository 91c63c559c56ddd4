package com.ixdaro.ai.autoexplain.private_.results;

import com.ixdaro.ai.autoexplain.private_.rest.JsonAutoExplainParameters;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * An in-memory store of the Auto-Explain results.
 * <p>
 * Results are kept for a limited amount of time specified upon construction and the store stays
 * below a given maximum size. Least recent results are evicted when those limits are reached.
 * Consequently, the store may not always hold the requested result.
 */
public class AutoExplainResultStore {

	private static final String KEY_PREFIX = "autoexplain-";

	private final long maximumSize;
	private final Duration timeToLive;
	private final Clock clock;

	/**
	 * Insertion order is storage order, and each run is timestamped when it is put and never
	 * re-inserted. Iteration is therefore oldest first, as long as the clock does not go
	 * backwards. Eviction and expiry both rely on this to stop at the first run they keep.
	 */
	private final Map<String, TimestampedRun> runs = new LinkedHashMap<>();
	/**
	 * Only ever incremented, so a key is never reused, even after its run is evicted or removed.
	 */
	private long runCount;

	/**
	 * Create a store with the given maximum size and time to live.
	 *
	 * @param maximumSize  maximum number of results to keep
	 * @param timeToLive   amount of time for which results are kept once they are stored
	 */
	public AutoExplainResultStore(final long maximumSize, final Duration timeToLive) {
		this(maximumSize, timeToLive, Clock.systemUTC());
	}

	/**
	 * Create a store with the given maximum size, time to live, and clock.
	 * <p>
	 * The clock controls the passage of time, and thus the expiration of results.
	 *
	 * @param maximumSize  maximum number of results to keep
	 * @param timeToLive   amount of time for which results are kept once they are stored
	 * @param clock        clock used to track the expiration of results
	 */
	public AutoExplainResultStore(final long maximumSize, final Duration timeToLive, final Clock clock) {
		if (maximumSize < 1) {
			throw new IllegalArgumentException("The Auto-Explain result store must be able to hold at least one run, but its maximum size was "
				+ maximumSize + ".");
		}
		// A zero duration is rejected because a run would then be dropped by the very next call
		// made at the same instant.
		if (timeToLive == null || timeToLive.isNegative() || timeToLive.isZero()) {
			throw new IllegalArgumentException("The time to live of the Auto-Explain result store must be a strictly positive duration but was "
				+ timeToLive + ".");
		}
		this.maximumSize = maximumSize;
		this.timeToLive = timeToLive;
		this.clock = clock;
	}

	/**
	 * Remember the provided Auto-Explain execution, making it available to all users who have access
	 * to it.
	 *
	 * @param parameters   parameters of the Auto-Explain query
	 * @param permissions  permissions required to access the output in the given result
	 * @param result       result of the Auto-Explain query
	 * @return unique key used to identify the stored result upon request
	 */
	public synchronized String store(
		final JsonAutoExplainParameters parameters,
		final Set<String> permissions,
		final Map<String, Object> result
	) {
		dropExpiredRuns();

		// Evict the oldest result if we have reached the maximum size
		final Iterator<String> oldestFirst = runs.keySet().iterator();
		// Makes room for exactly one more run, so the put below leaves at most maximumSize runs.
		// Since maximumSize is at least 1, the loop can always empty the map.
		while (runs.size() >= maximumSize && oldestFirst.hasNext()) {
			oldestFirst.next();
			oldestFirst.remove();
		}

		// Pre-increment, so the first key handed out is "autoexplain-1".
		final String resultKey = KEY_PREFIX + ++runCount;
		final AutoExplainRun run = new AutoExplainRun(
			resultKey,
			new AutoExplainRunPayload(parameters, permissions),
			result
		);
		runs.put(resultKey, new TimestampedRun(run, clock.instant()));
		return resultKey;
	}

	/**
	 * Return the result whose key matches the given one if it has not expired yet and
	 * {@code callerPermissions} includes all the permissions required to see it.
	 */
	public synchronized Optional<AutoExplainRun> get(final String resultKey, final Set<String> callerPermissions) {
		dropExpiredRuns();
		// An unknown key, an expired run and a run the caller may not see all give an empty
		// result.
		return Optional.ofNullable(runs.get(resultKey))
			.map(TimestampedRun::run)
			.filter(run -> run.payload().isVisibleTo(callerPermissions));
	}

	/**
	 * Remove the result whose key matches the given one if it exists, has not expired yet, and
	 * {@code callerPermissions} includes all the permissions required to see it. Note that the result
	 * may still expire and be dropped at a later time even if this method returns {@code false}.
	 *
	 * @return {@code true} if the result was found and removed, and {@code false} otherwise.
	 */
	public synchronized boolean remove(final String resultKey, final Set<String> callerPermissions) {
		dropExpiredRuns();
		final TimestampedRun timestampedRun = runs.get(resultKey);
		if (timestampedRun != null && timestampedRun.run().payload().isVisibleTo(callerPermissions)) {
			runs.remove(resultKey);
			return true;
		}
		return false;
	}

	/**
	 * Return the list of all the stored results that are visible by the user with the given set of
	 * permissions.
	 * <p>
	 * Note that the list is neither exhaustive as results might be dropped at the call time, nor
	 * reliable as it may contain results that the caller won't be able to obtain: there is a chance
	 * that the result expires before it gets requested.
	 */
	public synchronized List<AutoExplainRun> listVisible(final Set<String> callerPermissions) {
		dropExpiredRuns();
		final List<AutoExplainRun> visibleRuns = new ArrayList<>();
		for (final TimestampedRun timestampedRun : runs.values()) {
			if (timestampedRun.run().payload().isVisibleTo(callerPermissions)) {
				visibleRuns.add(timestampedRun.run());
			}
		}
		// Returns an unmodifiable snapshot that later stores and removals do not affect.
		return List.copyOf(visibleRuns);
	}

	private void dropExpiredRuns() {
		final Instant expiredBefore = clock.instant().minus(timeToLive);
		final Iterator<TimestampedRun> oldestFirst = runs.values().iterator();
		// Stops at the first run stored strictly after the cut-off. A run stored exactly
		// timeToLive ago is dropped: with a TTL of 10 s, a run stored at t=5 s is gone from t=15 s
		// on.
		while (oldestFirst.hasNext() && !oldestFirst.next().storedAt().isAfter(expiredBefore)) {
			oldestFirst.remove();
		}
	}

	private record TimestampedRun(AutoExplainRun run, Instant storedAt) {}

}
