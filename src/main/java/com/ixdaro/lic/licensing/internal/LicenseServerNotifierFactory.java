/*
 * Builds license server notifiers by combining the license's id and public key with this host's
 * hostname, IP and MAC, the JVM start time, and the caller's endpoint, heartbeat, application name
 * and version. The HTTP handler comes from a supplier fixed at construction. The shared INSTANCE
 * reads HttpRequestHandler.INSTANCE each time a notifier is created, while the package-private
 * constructor always hands out the handler it was given.
 */
package com.ixdaro.lic.licensing.internal;

import com.ixdaro.lic.licensing.private_.impl.EncryptUtils;
import com.ixdaro.lic.licensing.private_.impl.LicensingUtil;

import java.lang.management.ManagementFactory;
import java.security.spec.InvalidKeySpecException;
import java.util.Objects;
import java.util.function.Supplier;

import lombok.Getter;

/**
 * A factory for {@link ILicenseServerNotifier}.
 */
@Getter
final class LicenseServerNotifierFactory implements ILicenseServerNotifierFactory {

	static final LicenseServerNotifierFactory INSTANCE = new LicenseServerNotifierFactory();

	private final Supplier<IHttpRequestHandler> httpRequestHandlerSupplier;

	private LicenseServerNotifierFactory() {
		this.httpRequestHandlerSupplier = () -> HttpRequestHandler.INSTANCE;
	}

	LicenseServerNotifierFactory(final IHttpRequestHandler httpRequestHandler) {
		this.httpRequestHandlerSupplier = () -> httpRequestHandler;
	}

	@Override
	public ILicenseServerNotifier createLicenseServerNotifier(
			final IxdaRoLicense license,
			final int heartbeat,
			final String licenseServerEndpoint,
			final String applicationName,
			final String applicationVersion) throws InvalidKeySpecException {
		// A license without a public key fails here with NullPointerException before any notifier
		// is built, and the InvalidKeySpecException declared by this method is passed on to the
		// caller.
		return new LicenseServerNotifier(
				getHttpRequestHandlerSupplier().get(),
				licenseServerEndpoint,
				license.getId(),
				heartbeat,
				LicensingUtil.getHostname(),
				LicensingUtil.getIp(),
				LicensingUtil.getMac(),
				ManagementFactory.getRuntimeMXBean().getStartTime(),
				applicationName,
				applicationVersion,
				EncryptUtils.parseRSAPublicKey(Objects.requireNonNull(license.getPublicKey())));
	}

}
