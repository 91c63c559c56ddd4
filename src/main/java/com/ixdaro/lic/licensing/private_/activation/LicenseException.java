package com.ixdaro.lic.licensing.private_.activation;

/**
 * Root exception class when some issues arise from the License library.
 * This is a checked exception.
 *
 */
public class LicenseException extends Exception {

	private static final long serialVersionUID = 60100L;

	/**
	 * Public constructor (with no message).
	 */
	public LicenseException() {
		super();
	}

	/**
	 * Public constructor.
	 *
	 * @param message Error message
	 */
	public LicenseException(final String message) {
		super(message);
	}

	/**
	 * Public constructor.
	 *
	 * @param message Error message
	 * @param cause Error cause
	 */
	public LicenseException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
