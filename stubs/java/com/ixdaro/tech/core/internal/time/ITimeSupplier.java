// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.tech.core.internal.time;

public interface ITimeSupplier {

	long currentTimeMillis();

	void sleep(long millis) throws InterruptedException;
}
