// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.tech.core.api.query;

import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

public class QueryException extends IxdaRoException {

	public QueryException(final String message) {
		super(message);
	}

	public QueryException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
