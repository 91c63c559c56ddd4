// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.tech.core.api.exceptions.service;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.BAD_REQUEST)
public class BadArgumentException extends IxdaRoRuntimeException {

	public BadArgumentException(final String message) {
		super(message);
	}

	public BadArgumentException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
