package com.ixdaro.lic.licensing.internal;

import org.jspecify.annotations.Nullable;

/**
 * Singleton facade class to manage and check the JVM's IxdaRo {@link IxdaRoLicense}.
 */
public final class Licensing {

	/** Internal. Exposed publicly by wrapping methods of this {@link Licensing}. */
	private static final LicensingInternal INTERNAL_INSTANCE = new LicensingInternal();

	/**
	 * Never instantiated. All state lives in the one LicensingInternal created when this class
	 * initialises, and that instance also registers for CRaC checkpoint and restore.
	 */
	private Licensing() {
	}

	/**
	 * Verifies the validity of the {@link IxdaRoLicense} License and:
	 * <ul>
	 * <li>If it is not valid, logs the license status at {@code ERROR} level</li>
	 * <li>If it is valid, logs the license status at {@code DEBUG} level</li>
	 * </ul>
	 *
	 * @return true if and only if the license is valid
	 */
	public static boolean checkLicense() {
		return INTERNAL_INSTANCE.checkLicense();
	}

	/**
	 * Provide the loaded {@link IxdaRoLicense}.
	 *
	 * @return the effective {@link IxdaRoLicense}
	 */
	public static IxdaRoLicense getLicense() {
		return INTERNAL_INSTANCE.getLicense();
	}

	/**
	 * The binary license as loaded by the licensing agent.
	 *
	 * @return the binary license, or {@code null}
	 */
	public static @Nullable byte[] getBinaryLicense() {
		return INTERNAL_INSTANCE.getBinaryLicense();
	}

	/**
	 * Reinitialises the state of the {@link Licensing}.
	 */
	public static void reset() {
		// Also re-arms the one-time license info logging, so the next check logs it again.
		INTERNAL_INSTANCE.reset();
	}

	/**
	 * Reloads a license from a path. Cannot be used in case the license path is defined by an environment
	 * variable.
	 *
	 * @param licenseFilePath path of the new license file.
	 * @return a message that describes the success of the reload operation.
	 */
	public static String reload(String licenseFilePath) {
		// Loading failures surface as LicenseRuntimeException. An invalid license leaves the
		// current one in place and comes back as an error message.
		return INTERNAL_INSTANCE.reload(licenseFilePath);
	}

}
