// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.database.cache.internal.impl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Loggers of the database caches. */
public final class DatabaseCacheLoggers {

	/** Logger of the local (in-memory) cache. */
	public static final Logger LOCAL_CACHE_LOGGER =
			LoggerFactory.getLogger("com.ixdaro.database.cache.local");

	private DatabaseCacheLoggers() {}
}
