// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.tech.core.internal.time.impl;

import com.ixdaro.tech.core.internal.time.ITimeSupplier;

public final class SystemTimeSupplier implements ITimeSupplier {

	public static final SystemTimeSupplier INSTANCE = new SystemTimeSupplier();

	private SystemTimeSupplier() {
	}

	@Override
	public long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	@Override
	public void sleep(final long millis) throws InterruptedException {
		Thread.sleep(millis);
	}
}
