// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.tech.numalib.internal.platform;

public interface IPlatform {

	/** The machine this JVM runs on. */
	IPlatform CURRENT_PLATFORM = () -> Runtime.getRuntime().availableProcessors();

	int getProcessorCount();
}
