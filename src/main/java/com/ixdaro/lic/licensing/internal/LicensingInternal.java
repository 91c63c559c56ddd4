/*
 * Holds the JVM's active license state as a replaceable LicenseContext behind an AtomicReference,
 * and offers checking, reading, resetting and reloading on top of it. A check logs license info at
 * most once per run through a shared SingleTimeActionRunner, then verifies the license and logs
 * its status. A reload builds and verifies a new context for another path, and swaps it in only
 * when it is valid, closing the old one. A CRaC resource resets state before a checkpoint and
 * checks the license again after restore.
 */
package com.ixdaro.lic.licensing.internal;

import com.ixdaro.lic.licensing.api.LicenseRuntimeException;
import com.ixdaro.lic.licensing.private_.impl.ILicenseManager;
import com.ixdaro.lic.licensing.private_.impl.LicenseManagerInternal;
import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.internal.time.ITimeSupplier;
import com.ixdaro.tech.core.internal.time.impl.SystemTimeSupplier;

import java.util.concurrent.atomic.AtomicReference;

import lombok.AllArgsConstructor;
import lombok.Value;
import lombok.experimental.NonFinal;

import org.crac.Context;
import org.crac.Core;
import org.crac.Resource;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Internal class that orchestrates the behaviour of the {@link Licensing}.
 */
public final class LicensingInternal implements AutoCloseable {

	public static final Logger LOGGER = LoggerFactory.getLogger("IxdaRo License");
	/**
	 * Static, so it is shared by every instance: a reset or reload in one instance re-arms the
	 * one-time license info log for all of them.
	 */
	public static final SingleTimeActionRunner LICENSE_INFO_RUNNER = new SingleTimeActionRunner();
	public static final String LICENSE_CHECK_EXCEPTION_MESSAGE =
			"Check that your license is correctly installed";

	/**
	 * Replaced as a whole by reload, so each method reads it through getLicenseContext rather than
	 * keeping its own copy.
	 */
	private final AtomicReference<LicenseContext> licenseContext;
	private final ITimeSupplier timeSupplier;
	private final ILicenseManager licenseManager;
	private final ILicenseServerNotifierFactory licenseServerNotifierFactory;
	private final Resource cracHandler;

	/**
	 * Builds a new {@link LicensingInternal} with the default internals.
	 */
	public LicensingInternal() {
		this(
				SystemTimeSupplier.INSTANCE,
				LicenseManagerInternal.INSTANCE,
				LicenseServerNotifierFactory.INSTANCE);
	}

	LicensingInternal(
			final ITimeSupplier timeSupplier,
			final ILicenseManager licenseManager,
			final ILicenseServerNotifierFactory licenseServerNotifierFactory) {
		this.timeSupplier = timeSupplier;
		this.licenseManager = licenseManager;
		this.licenseServerNotifierFactory = licenseServerNotifierFactory;
		this.licenseContext = new AtomicReference<>(new LicenseContext(
				timeSupplier,
				licenseManager,
				licenseServerNotifierFactory));
		// Before a checkpoint the context is reset and the info log re-armed. After restore the
		// license is checked again, and an invalid license makes the restore fail with
		// LicenseRuntimeException.
		this.cracHandler = new Resource() {
			@Override
			public void beforeCheckpoint(final Context<? extends Resource> context) {
				reset();
			}

			@Override
			public void afterRestore(final Context<? extends Resource> context) {
				if (!checkLicense()) {
					throw new LicenseRuntimeException(LICENSE_CHECK_EXCEPTION_MESSAGE + ".");
				}
			}
		};
		// Runs on every construction, so each instance, including ones built with injected
		// internals, registers its own handler with the global context.
		Core.getGlobalContext().register(cracHandler);
	}

	/**
	 * Returns the current {@link LicenseContext}
	 *
	 * @return the {@link LicenseContext}
	 */
	LicenseContext getLicenseContext() {
		return licenseContext.get();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() throws Exception {
		licenseContext.get().close();
	}

	/**
	 * Logs license info if it has not been logged yet this run, then verifies the license. A valid
	 * result is logged at DEBUG, an invalid one at ERROR, and the boolean is returned.
	 */
	public boolean checkLicense() {
		final LicenseContext licenseContext = getLicenseContext();
		licenseContext.logLicenseInfoOnce();
		final boolean verifyLicense = licenseContext.verifyLicense();
		if (verifyLicense) {
			LOGGER.debug("License status: Valid");
			LOGGER.debug("License: {}", getLicense().getStatus());
		} else {
			LOGGER.error("License status: Invalid");
			LOGGER.error("License: {}", getLicense().getStatus());
		}
		return verifyLicense;
	}

	/**
	 * Provide the loaded {@link IxdaRoLicense}.
	 *
	 * @return the effective {@link IxdaRoLicense}
	 */
	public IxdaRoLicense getLicense() {
		return getLicenseContext().getLicense();
	}

	/**
	 * The binary license as loaded by the licensing agent.
	 *
	 * @return the binary license, or {@code null}
	 */
	public @Nullable byte[] getBinaryLicense() {
		return getLicenseContext().getBinaryLicense();
	}

	/**
	 * Reinitialises the state of the {@link LicensingInternal}.
	 */
	public void reset() {
		getLicenseContext().reset();
		LICENSE_INFO_RUNNER.resetForNextRun();
	}

	/**
	 * A refused or invalid license is not an exception: its error message is returned and the
	 * current context stays in place. Exceptions thrown while loading or swapping are wrapped in
	 * LicenseRuntimeException.
	 */
	public String reload(final String licenseFilePath) {
		try {
			final LicensingLoadingAttempt loadingAttempt = loadNewLicenseContext(licenseFilePath);
			if (loadingAttempt.getLicenseContext() != null) {
				// The old context is closed and the new one stored under this instance's lock, so
				// two concurrent reloads cannot interleave one's close with the other's set.
				synchronized (this) {
					licenseContext.get().close();
					licenseContext.set(loadingAttempt.getLicenseContext());
				}
				LOGGER.info(loadingAttempt.getMessage());

				// Re-armed after the swap so that the logLicenseInfoOnce call below prints the new
				// license's info.
				LICENSE_INFO_RUNNER.resetForNextRun();
			}

			// Also runs when the reload was refused, but then it logs only if the current context
			// has not logged yet this run.
			getLicenseContext().logLicenseInfoOnce();

			return loadingAttempt.getMessage();
		} catch (final Exception e) {
			throw new LicenseRuntimeException(e);
		}
	}

	@AllArgsConstructor
	@Value
	@NonFinal
	private static class LicensingLoadingAttempt implements AutoCloseable {
		/**
		 * Null when loading was refused or the new license failed verification.
		 */
		@Nullable LicenseContext licenseContext;
		String message;

		@Override
		public void close() throws Exception {
			if (licenseContext != null) {
				licenseContext.close();
			}
		}
	}

	private LicensingLoadingAttempt loadNewLicenseContext(final String licenseFilePath) {
		// When the license path comes from an environment variable, nothing is changed and a
		// refusal message is returned.
		if (null != IxdaRoLicense.getLicensePathFromEnvironmentVariable()) {
			final String msg = "The license is defined in the system environment and cannot be dynamically reloaded with the license available at " + licenseFilePath + ".";
			LOGGER.error(msg);
			return new LicensingLoadingAttempt(null, msg);
		}
		// The previous value is saved so that it can be restored if verification fails. On success
		// the new path stays set as the system property.
		final String previousSystemValue = System.getProperties().getProperty(IxdaRoProperty.LICENSE_SYSTEM_PROPERTY.getKey());
		System.setProperty(IxdaRoProperty.LICENSE_SYSTEM_PROPERTY.getKey(), licenseFilePath);
		final LicenseContext potentialNewContext = new LicenseContext(this.timeSupplier, this.licenseManager, this.licenseServerNotifierFactory);
		// For example, reloading a bad file while the property was unset sets the property to that
		// path, verification fails, the property is cleared, and a null context is returned with
		// the error message.
		if (!potentialNewContext.verifyLicense()) {
			final String msg = "The license at " + licenseFilePath + " is not valid: " + potentialNewContext.getLicense().getStatus();
			LOGGER.error(msg);
			if (previousSystemValue == null) {
				System.clearProperty(IxdaRoProperty.LICENSE_SYSTEM_PROPERTY.getKey());
			} else {
				System.setProperty(IxdaRoProperty.LICENSE_SYSTEM_PROPERTY.getKey(), previousSystemValue);
			}
			return new LicensingLoadingAttempt(null, msg);
		}
		return new LicensingLoadingAttempt(potentialNewContext, "IxdaRo Licensing Agent reloaded.");
	}
}
