// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.tech.numalib.internal.platform.share;

import com.ixdaro.tech.numalib.internal.platform.IPlatform;

/** A share of an underlying platform. */
public class VirtualPlatform implements IPlatform {

	private final IPlatform underlying;
	private final int processorCount;

	public VirtualPlatform(final IPlatform underlying, final int processorCount) {
		this.underlying = underlying;
		this.processorCount = processorCount;
	}

	public IPlatform getUnderlying() {
		return underlying;
	}

	@Override
	public int getProcessorCount() {
		return processorCount;
	}
}
