package com.ixdaro.lic.licensing.api;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

/** Exception thrown when a runtime error occurs linked to licensing. */
@SuppressWarnings("javadoc")
public final class LicenseRuntimeException extends IxdaRoRuntimeException {

	/** Do not change: default serial version UID. */
	private static final long serialVersionUID = 60200L;

	/**
	 * Constructor.
	 *
	 * @param message
	 *            The message to explain the exception.
	 */
	public LicenseRuntimeException(final String message) {
		// Unchecked, so callers need no throws clause. All three constructors only delegate to
		// IxdaRoRuntimeException.
		super(message);
	}

	/**
	 * Constructor.
	 *
	 * @param cause
	 *            The cause of the exception (captured later by {@link #getCause()}.
	 */
	public LicenseRuntimeException(final Throwable cause) {
		super(cause);
	}

	/**
	 * Constructor.
	 *
	 * @param message
	 *            The message to explain the exception.
	 * @param cause
	 *            The cause of the exception (captured later by {@link #getCause()}.
	 */
	public LicenseRuntimeException(final String message, final Throwable cause) {
		super(message, cause);
	}

}
