// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.tech.core.api.exceptions;

public class SerializerException extends IxdaRoException {

	public SerializerException(final String message) {
		super(message);
	}

	public SerializerException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
