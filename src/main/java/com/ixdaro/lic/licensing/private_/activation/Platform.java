package com.ixdaro.lic.licensing.private_.activation;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to fetch environment information.
 *
 */
public final class Platform {

	/** (Private constructor) Utility class with static content. */ 
	private Platform() {}

	/** Class logger. */
	private static final Logger LOGGER = LoggerFactory.getLogger(Platform.class);

	/**
	 * Returns the host name of the current local computer. 
	 * 
	 * @return information about the local computer
	 */
	public static String getLocalHostName() throws UnknownHostException {

		return InetAddress.getLocalHost().getHostName();
	}

	/**
	 * Returns the IP address of the current local computer. 
	 * 
	 * @return information about the local computer
	 */
	public static String getLocalHostAddress() throws UnknownHostException {

		return InetAddress.getLocalHost().getHostAddress();
	}

	/**
	 * Returns the MAC address of the current local computer. 
	 * 
	 * @return information about the local computer
	 */
	public static String getLocalHostMacAddress() throws IOException {

		final InetAddress localHost = InetAddress.getLocalHost();
		if (localHost.isLoopbackAddress()) {
			LOGGER.info("InetAddress.getLocalHost() returns a loopback address.");
		}
		final NetworkInterface ni = NetworkInterface.getByInetAddress(localHost);
		if (ni == null) {
			throw new IOException("NetworkInterface.getByInetAddress(InetAddress.getLocalHost()) returns null");
		}
		final byte[] hardwareAddress = ni.getHardwareAddress();
		if (hardwareAddress == null) {
			throw new IOException("NetworkInterface.getByInetAddress(InetAddress.getLocalHost()).getHardwareAddress() returns null");
		}
		final StringBuilder result = new StringBuilder();
		for (int i = 0; i < hardwareAddress.length; i++) {
			result.append(String.format("%02X%s", hardwareAddress[i], (i < hardwareAddress.length - 1) ? "-" : ""));
		}
		return result.toString();
	}

	/**
	 * Returns {@code true} if two MAC addresses are equal, {@code false} otherwise.
	 * Two MAC addresses are considered equal if they only differ by the case their letters
	 * use or by their separators: MAC addresses are not case sensitive (for example, the MAC addresses
	 * {@code 4c-00-82-be-be-ef} and {@code 4C-00-82-BE-BE-EF} are considered equal).
	 *
	 * @param mac1 the first MAC address
	 * @param mac2 the second MAC address
	 * @return {@code true} if the two MAC addresses are equal, {@code false} otherwise.
	 */
	public static boolean equals(final String mac1, final String mac2) {

		if ((mac1 == null) || (mac2 == null)) {
			return false;
		}
		if (mac1.length() != 17) {
			return false;
		}
		if (mac2.length() != 17) {
			return false;
		}
		final String mac1u = mac1.toUpperCase(); // Let's not worry about Locale here
		final String mac2u = mac2.toUpperCase();
		for (int i = 0; i < 17; i++) {
			if ((i % 3 != 2) && (mac1u.charAt(i) != mac2u.charAt(i))) {
				return false;
			}
		}
		return true;
	}
}
