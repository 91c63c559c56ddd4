// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.atoti.application.internal.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

/** Thrown when a feature reserved to enterprise licences is used under a community licence. */
public class EnterpriseOnlyFeatureException extends IxdaRoRuntimeException {

	public EnterpriseOnlyFeatureException() {
		super("This feature is only available with an enterprise licence.");
	}
}
