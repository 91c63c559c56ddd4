package com.ixdaro.lic.licensing.private_.impl;

import com.ixdaro.lic.licensing.private_.activation.Platform;

import java.io.IOException;

/**
 * Machine information for the licence, never null: {@link #UNKNOWN} when it cannot be read.
 */
public final class LicensingUtil {

	public static final String NEW_LINE = System.lineSeparator();

	/** Value of a machine information that could not be read. */
	public static final String UNKNOWN = "unknown";

	private LicensingUtil() {
	}

	public static String getMac() {
		try {
			final String mac = Platform.getLocalHostMacAddress();
			return mac == null ? UNKNOWN : mac;
		} catch (final IOException e) {
			return UNKNOWN;
		}
	}

	public static String getIp() {
		try {
			return Platform.getLocalHostAddress();
		} catch (final IOException e) {
			return UNKNOWN;
		}
	}

	public static String getHostname() {
		try {
			return Platform.getLocalHostName();
		} catch (final IOException e) {
			return UNKNOWN;
		}
	}
}
