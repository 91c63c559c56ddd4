// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.intf.api.contextvalues;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

/** Thrown when a context value cannot be read from or written to its properties. */
public class ContextValueTranslationException extends IxdaRoRuntimeException {

	private static final long serialVersionUID = 1L;

	public ContextValueTranslationException(final String message) {
		super(message);
	}

	public ContextValueTranslationException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
