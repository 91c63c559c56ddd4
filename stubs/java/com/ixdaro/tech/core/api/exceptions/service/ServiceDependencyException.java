// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.tech.core.api.exceptions.service;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

public class ServiceDependencyException extends IxdaRoRuntimeException {

	public ServiceDependencyException(final String message) {
		super(message);
	}

	public ServiceDependencyException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
