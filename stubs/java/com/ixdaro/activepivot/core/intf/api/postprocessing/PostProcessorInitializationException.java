// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.intf.api.postprocessing;

import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

/** Thrown when a post-processor cannot be initialized. */
public class PostProcessorInitializationException extends IxdaRoException {

	private static final long serialVersionUID = 1L;

	public PostProcessorInitializationException(final String message) {
		super(message);
	}

	public PostProcessorInitializationException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
