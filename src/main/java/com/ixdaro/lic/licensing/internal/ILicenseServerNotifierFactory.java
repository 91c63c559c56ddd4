package com.ixdaro.lic.licensing.internal;

import java.security.spec.InvalidKeySpecException;
import java.util.function.Supplier;

/**
 * dailyMaxTime is in milliseconds per day, so 60000 allows one minute of license server calls each
 * day. The handler comes from a supplier, so an implementation can return something other than
 * HttpRequestHandler.INSTANCE.
 */
interface ILicenseServerNotifierFactory {
	/**
	 * Create A LicenseServerNotifier that will be responsible for sending
	 * notifications.
	 *
	 * @param ixdaroLicense
	 *            The current {@link IxdaRoLicense}
	 * @param dailyMaxTime
	 *            The maximum time spent performing calls to the license server in
	 *            milliseconds per day.
	 * @param licServerUrl
	 *            The url of the license server to be notified.
	 * @param licServerId
	 *            The id of the current licensing server.
	 * @param appId
	 *            A unique identifier of the atoti application.
	 * @return An ILicenseServerNotifier instance.
	 * @throws InvalidKeySpecException
	 */
	public abstract ILicenseServerNotifier createLicenseServerNotifier(
			IxdaRoLicense ixdaroLicense, int dailyMaxTime, String licServerUrl,
			String licServerId, String appId) throws InvalidKeySpecException;

	/**
	 * @return A supplier for an IHttpRequestHandler, used to perform http requests
	 *         for sending notifications.
	 */
	public abstract Supplier<IHttpRequestHandler> getHttpRequestHandlerSupplier();
}
