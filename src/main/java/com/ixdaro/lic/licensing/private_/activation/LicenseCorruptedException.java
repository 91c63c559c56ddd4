package com.ixdaro.lic.licensing.private_.activation;

/**
 * Exception raised by {@link LicenseManager} when the license provided cannot be decrypted.
 *
 */
public class LicenseCorruptedException extends LicenseException {

	private static final long serialVersionUID = 60200L;

	/**
	 * Public constructor (with no message).
	 */
	public LicenseCorruptedException() {
		super();
	}

	/**
	 * Public constructor.
	 *
	 * @param message Error message
	 */
	public LicenseCorruptedException(final String message) {
		super(message);
	}
}
