// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.dist.common.impl.internal.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Loggers of the distribution. */
public final class DistributionLoggerConstants {

	/** Logger of the messenger infrastructure. */
	public static final Logger DISTRIBUTION_INFRA_MESSENGER_LOGGER =
			LoggerFactory.getLogger("com.ixdaro.activepivot.dist.messenger");

	private DistributionLoggerConstants() {}
}
