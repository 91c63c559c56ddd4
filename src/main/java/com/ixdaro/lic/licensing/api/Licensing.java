package com.ixdaro.lic.licensing.api;

/** API util for everything related to licensing. */
@SuppressWarnings("javadoc")
public final class Licensing {

	/**
	 * Static facade only. It cannot be instantiated.
	 */
	private Licensing() {}

	/**
	 * Resets the licensing and remove any embedded license.
	 */
	public static void reset() {
		// The fully qualified name is needed because the internal class has the same simple name
		// as this one.
		com.ixdaro.lic.licensing.internal.Licensing.reset();
	}

	/**
	 * Reload the license using the provided string representation of the license.
	 * <p>
	 * The license should use the property format and contain all the mandatory
	 * fields.
	 * </p>
	 *
	 * @param licenseString
	 *            The string representation of the license.
	 * @return The new SessionId.
	 */
	public static String reload(final String licenseString) {
		// The fully qualified name is needed because the internal class has the same simple name
		// as this one.
		return com.ixdaro.lic.licensing.internal.Licensing.reload(licenseString);
	}

}
