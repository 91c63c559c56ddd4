// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.tech.core.api.exceptions;

public class IxdaRoException extends Exception {

	public IxdaRoException(final String message) {
		super(message);
	}

	public IxdaRoException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
