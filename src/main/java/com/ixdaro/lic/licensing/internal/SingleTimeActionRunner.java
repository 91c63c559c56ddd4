package com.ixdaro.lic.licensing.internal;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A boolean flag to run a single time a provided {@link Runnable}.
 */
public class SingleTimeActionRunner {

	private final AtomicBoolean actionRun = new AtomicBoolean(false);

	void runOnce(final Runnable runnable) {
		// compareAndSet lets exactly one caller run the action, even under concurrent calls, until
		// the next resetForNextRun.
		if (actionRun.compareAndSet(false, true)) {
			runnable.run();
		}
	}

	void resetForNextRun() {
		actionRun.set(false);
	}
}
