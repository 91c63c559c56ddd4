package com.ixdaro.lic.licensing.internal;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Optional;

/**
 * An empty result from notifyUsage means there is no warning or error to show.
 */
interface ILicenseServerNotifier {
	/**
	 * Refresh the current SessionId.
	 */
	void refreshSessionId();

	/**
	 * Send a notification to the Ixdaro's licensing server. This notification
	 * contains some informations about the current atoti application.
	 *
	 * @return An optional message containing the warning or error message to be
	 *         displayed.
	 * @throws GeneralSecurityException
	 * @throws IOException
	 * @throws RecoverableLicensingException
	 */
	Optional<String> notifyUsage() throws IOException, RecoverableLicensingException,
			GeneralSecurityException;
}
