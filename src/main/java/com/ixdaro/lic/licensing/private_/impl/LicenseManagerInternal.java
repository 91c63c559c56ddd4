/*
 * Adapts the static LicenseManager calls to the ILicenseManager interface through one shared
 * instance; both methods pass their arguments straight through and return LicenseManager's result
 * or exception unchanged.
 */
package com.ixdaro.lic.licensing.private_.impl;

import com.ixdaro.lic.licensing.private_.activation.LicenseException;
import com.ixdaro.lic.licensing.private_.activation.LicenseManager;

/**
 * The {@link ILicenseManager} handing on to {@link LicenseManager}.
 */
public final class LicenseManagerInternal implements ILicenseManager {

	public static final LicenseManagerInternal INSTANCE = new LicenseManagerInternal();

	/**
	 * Private, so INSTANCE stays the only instance.
	 */
	private LicenseManagerInternal() {
	}

	@Override
	public <T> byte[] getBinaryLicense(final Class<T> licenseClass) throws LicenseException {
		return LicenseManager.getBinaryLicense(licenseClass);
	}

	@Override
	public <T> T getLicense(final Class<T> licenseClass, final byte[] binaryLicense) throws LicenseException {
		return LicenseManager.getLicense(licenseClass, binaryLicense);
	}
}
