package com.ixdaro.lic.licensing.private_.activation;

/**
 * Exception raised when the license has not been found in the file
 * specified in an class implementation.
 *
 */
public class LicenseNotFoundException extends LicenseException {

	private static final long serialVersionUID = 60200L;
	
	/**
	 * Public constructor.
	 * 
	 * @param message The exception message
	 */
	public LicenseNotFoundException(final String message) {
		
		super(message);
	}
}
