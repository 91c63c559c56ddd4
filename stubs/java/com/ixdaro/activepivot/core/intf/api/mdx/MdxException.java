// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.intf.api.mdx;

import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

/** Thrown when an MDX statement cannot be parsed or run. */
public class MdxException extends IxdaRoException {

	private static final long serialVersionUID = 1L;

	public MdxException(final String message) {
		super(message);
	}

	public MdxException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
