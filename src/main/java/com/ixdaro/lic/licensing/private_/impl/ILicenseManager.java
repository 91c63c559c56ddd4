package com.ixdaro.lic.licensing.private_.impl;

import com.ixdaro.lic.licensing.private_.activation.LicenseException;

/**
 * Finds the binary licence and decrypts it into a licence object.
 */
public interface ILicenseManager {

	/** The encrypted licence found in the configured locations. */
	<T> byte[] getBinaryLicense(Class<T> licenseClass) throws LicenseException;

	/** The licence object decrypted from the binary licence. */
	<T> T getLicense(Class<T> licenseClass, byte[] binaryLicense) throws LicenseException;
}
