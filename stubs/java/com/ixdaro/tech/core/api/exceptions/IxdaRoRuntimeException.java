// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.tech.core.api.exceptions;

public class IxdaRoRuntimeException extends RuntimeException {

	public IxdaRoRuntimeException(final String message) {
		super(message);
	}

	public IxdaRoRuntimeException(final Throwable cause) {
		super(cause);
	}

	public IxdaRoRuntimeException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
