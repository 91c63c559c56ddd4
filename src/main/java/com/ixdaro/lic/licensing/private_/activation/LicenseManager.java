package com.ixdaro.lic.licensing.private_.activation;

import com.ixdaro.lic.licensing.internal.IxdaRoLicense;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * (Private: do not use). Utility class allowing the retrieval of a {@code T} instance
 * of a license class from an encrypted license.
 *
 */
public final class LicenseManager {

	/** Content returned when the license data is neither an existing file nor valid base64. */
	public static final String INVALID_BASE64 = "Not a valid base64";

	/** Private constructor for utility class. */
	private LicenseManager() {
	}

	/** Logger. */
	private static final Logger LOGGER = LoggerFactory.getLogger(LicenseManager.class);

	/** Alphabet from which the secret strings are decoded. */
	private static final String ALPHABET = "M8lAD9i1Eo65v0S n2.tcPe";

	/** Indices of secret letters to decode the secret key (placeholder values). */
	private static final int[] SECRET_INDICES = new int[] { 0, 0, 0, 0 };

	/** Indices of secret letters to decode the cipher. */
	private static final int[] CIPHER_INDICES = new int[] { 3, 8, 14 };

	/** Indices of secret letters to decode the digest. */
	private static final int[] DIGEST_INDICES = new int[] { 0, 4, 11 };

	/** Line separator to display lists of locations. */
	private static final String LINE_SEPARATOR = System.lineSeparator();

	/** 
	 * Field key from which the classpath location of the license file can be retrieved, to read its content which defines the license properties.
	 */
	public static final String LICENSE_FILENAME_FIELD = "LICENSE_FILENAME";
	/** 
	 * Field key from which the legacy classpath location of the license file can be retrieved, to read its content which defines the license properties.
	 */
	public static final String LICENSE_FILENAME_FIELD_LEGACY = "LICENSE_FILENAME_LEGACY";

	/** 
	 * Field key from which the name of the system property can be retrieved, in order to read the license location
	 *  in a system property.
	 */
	public static final String LICENSE_SYSTEM_PROPERTY = "LICENSE_SYSTEM_PROPERTY";

	/** 
	 * Field key from which the name of the environment variable can be retrieved, in order to read the license location
	 *  in an environment variable.
	 */
	public static final String LICENSE_ENVIRONMENT_VARIABLE = "LICENSE_ENVIRONMENT_VARIABLE";

	/** 
	 * Field key from which the name of the legacy environment variable can be retrieved, in order to read the license location
	 *  in an environment variable.
	 */
	public static final String LICENSE_ENVIRONMENT_VARIABLE_LEGACY = "LICENSE_ENVIRONMENT_VARIABLE_LEGACY";

	/**
	 * (For internal use only) Finds the 'binary' license in the system property, environment variable
	 * or classpath locations defined by the fields of the given class.
	 * 
	 * @param licenseClass as in, e.g., IxdaRoLicense.class
	 * @return The binary license
	 * @throws LicenseException If the locations could not be read or no license was found.
	 */
	public static <T> byte[] getBinaryLicense(final Class<T> licenseClass) throws LicenseException {

		final String systemPropertyKey = getSystemPropertyField(licenseClass);
		final String environmentVariableKey = getEnvironmentVariableField(licenseClass);
		final String legacyEnvironmentVariableKey = getLegacyEnvironmentVariableField(licenseClass);
		final String classpathKey = getFileNameField(licenseClass);
		final String legacyClasspathKey = getLegacyFileNameField(licenseClass);
		return findLicense(systemPropertyKey, environmentVariableKey, legacyEnvironmentVariableKey, classpathKey, legacyClasspathKey);
	}

	/**
	 * (For internal use only) Finds the binary license and decrypts it.
	 * See {@link LicenseManager#getLicense(Class, byte[])}.
	 */
	public static <T> T getLicense(final Class<T> licenseClass) throws LicenseException {

		final byte[] binaryLicenseFileContent = getBinaryLicense(licenseClass);
		return getLicense(licenseClass, binaryLicenseFileContent);
	}

	/**
	 * (For internal use only) The 'binary' license is decrypted into an instance of {@code <T>} (class specified in the arguments),
	 * created through its constructor taking the license {@link Properties}.
	 * 
	 * @param clazz as in, e.g., IxdaRoLicense.class
	 * @param binaryLicense the encrypted license content
	 * @return The license token
	 * @throws LicenseException If the token instance could not be fetched.
	 */
	public static <T> T getLicense(final Class<T> clazz, final byte[] binaryLicense) throws LicenseException {

		if (binaryLicense == null) {
			throw new NullPointerException("Cannot load license from null data.");
		}
		if (clazz == null) {
			throw new NullPointerException("License class must be specified.");
		}
		try {
			final Constructor<T> cstrt = clazz.getConstructor(Properties.class);
			final Properties properties = decryptProperties(binaryLicense);
			return cstrt.newInstance(properties);
		} catch (SecurityException | NoSuchMethodException | IllegalArgumentException | InstantiationException
			| IllegalAccessException | InvocationTargetException exception) {
			throw new LicenseException("Could not create license token (" + clazz.getSimpleName() + ")");
		}
	}

	/**
	 * (For internal use only) Method to retrieve the system property name defined in the class specified in the parameters, provided the name of field of constant
	 * ({@code LICENSE_SYSTEM_PROPERTY}), the associated value is a {@code String}.
	 *
	 * @param sourceOfTruth the class which contains the field
	 * @return the system property name which refers us to the location of a license file.
	 * @throws LicenseException if the field does not exist or cannot be read.
	 */
	private static <T> String getSystemPropertyField(final Class<T> sourceOfTruth) throws LicenseException {

		try {
			return readStringField(sourceOfTruth, LICENSE_SYSTEM_PROPERTY);
			
		} catch (LicenseException e) {
			throw new LicenseException("Could not read license system property", e);
		}
	}

	/**
	 * (For internal use only) Method to retrieve the environment variable name defined in the class specified in the parameters, provided the name of field of constant
	 * ({@code LICENSE_ENVIRONMENT_VARIABLE}), the associated value is a {@code String}.
	 *
	 * @param sourceOfTruth the class which contains the field
	 * @return the environment variable name which refers us to the location of a license file.
	 * @throws LicenseException if the field does not exist or cannot be read.
	 */
	private static <T> String getEnvironmentVariableField(final Class<T> sourceOfTruth) throws LicenseException {

		try {
			return readStringField(sourceOfTruth, LICENSE_ENVIRONMENT_VARIABLE);
			
		} catch (LicenseException e) {
			throw new LicenseException("Could not read license environment variable", e);
		}
	}

	/**
	 * (For internal use only) Method to retrieve the legacy environment variable name defined in the class specified in the parameters, provided the name of field of constant
	 * ({@code LICENSE_ENVIRONMENT_VARIABLE_LEGACY}), the associated value is a {@code String}.
	 *
	 * @param sourceOfTruth the class which contains the field
	 * @return the legacy environment variable name, or null if the field cannot be read.
	 */
	private static <T> String getLegacyEnvironmentVariableField(final Class<T> sourceOfTruth) {

		try {
			return readStringField(sourceOfTruth, LICENSE_ENVIRONMENT_VARIABLE_LEGACY);
			
		} catch (LicenseException e) {
			return null;
		}
	}

	/**
	 * (For internal use only) Method to retrieve the classpath location of the license file defined in the class specified in the parameters, provided the name of
	 * field of constant ({@code LICENSE_FILENAME_FIELD}), the associated value is a {@code String}.
	 *
	 * @param sourceOfTruth the class which contains the field
	 * @return the classpath location from which the license properties are expected to be read.
	 * @throws LicenseException if the field does not exist or cannot be read.
	 */
	private static <T> String getFileNameField(final Class<T> sourceOfTruth) throws LicenseException {

		try {
			return readStringField(sourceOfTruth, LICENSE_FILENAME_FIELD);
			
		} catch (LicenseException e) {
			throw new LicenseException("Could not read license file name", e);
		}
	}

	/**
	 * (For internal use only) Method to retrieve the legacy classpath location of the license file defined in the class specified in the parameters, provided the name of
	 * field of constant ({@code LICENSE_FILENAME_FIELD_LEGACY}), the associated value is a {@code String}.
	 *
	 * @param sourceOfTruth the class which contains the field
	 * @return the legacy classpath location, or null if the field cannot be read.
	 */
	private static <T> String getLegacyFileNameField(final Class<T> sourceOfTruth) {

		try {
			return readStringField(sourceOfTruth, LICENSE_FILENAME_FIELD_LEGACY);
		} catch (LicenseException e) {
			return null;
		}
	}

	/** 
	 * (For internal use only) Utility method to read a static String field from sourceOfTruth class, identified by its field name.
	 * 
	 * @param sourceOfTruth the class which contains the field name in argument
	 * @param fieldName the keyword / the name of the field in the class sourceOfTruth
	 * @return Java String field
	 * @throws LicenseException if the field does not exist or cannot be read.
	 */
	private static <T> String readStringField(final Class<T> sourceOfTruth, final String fieldName) throws LicenseException {

		try {
			final String result = (String) sourceOfTruth.getDeclaredField(fieldName).get(null);
			return result;
			
		} catch (SecurityException | NoSuchFieldException | IllegalAccessException e) {
			throw new LicenseException("Could not read field " + fieldName + " of class " + sourceOfTruth.getSimpleName());
		}
	}

	/**
	 * (For internal use only) look for the license in the system property, environment variable, and classpath.
	 *
	 * @param systemPropertyName The name of the system property to use
	 * @param environmentVariableName The name of the environment variable to use
	 * @param legacyEnvironmentVariableName The optional legacy name of the environment variable to use
	 * @param classpathLocation The classpath location to use
	 * @param legacyClasspathLocation The optional legacy classpath location to use
	 * @return The license as a byte array, or null
	 * @throws LicenseNotFoundException if the license is found in none of the locations
	 */
	private static byte[] findLicense(final String systemPropertyName,
		final String environmentVariableName, final String legacyEnvironmentVariableName, final String classpathLocation,
		final String legacyClasspathLocation) throws LicenseNotFoundException {

		String systemPropertyValue = null;

		if (systemPropertyName != null) {
			systemPropertyValue = System.getProperty(systemPropertyName);
		
			if (systemPropertyValue != null) {
				final byte[] result = readLicenseFrom(systemPropertyValue);
				if (result != null) {
					// The value is masked unless it is the path of an existing file
					final String p = isExistingFile(systemPropertyValue) ? systemPropertyValue : mask(systemPropertyValue);
					LOGGER.atInfo().log(() -> "License has been found from system property -D" + systemPropertyName + "=" + p);
					return result;
					
				} else {
					LOGGER.warn("System property for license has been set but file cannot be read: -D{}={}",
							systemPropertyName, systemPropertyValue);
				}
			}
		}

		String environmentVariableValue = null;
		
		if (environmentVariableName != null) {
			environmentVariableValue = IxdaRoLicense.getLicensePathFromEnvironmentVariable(environmentVariableName, legacyEnvironmentVariableName);
			
			if (environmentVariableValue != null) {
				final byte[] result = readLicenseFrom(environmentVariableValue);
				if (result != null) {
					final String p = isExistingFile(environmentVariableValue) ? environmentVariableValue : mask(environmentVariableValue);
					LOGGER.atInfo().log(() -> "License has been found from environment variable " + environmentVariableName + " " + p);
					return result;
					
				} else {
					LOGGER.warn("Environment variable for license has been set but file cannot be read: {} {}",
						environmentVariableName, environmentVariableValue);
				}
			}
		}

		/* 
		 * Open stream on file in classpath
		 */
		if (classpathLocation != null) {
			final URL url = LicenseManager.class.getClassLoader().getResource(classpathLocation);
		
			if (url != null) {
				try (InputStream is = url.openStream()) {
					LOGGER.atInfo().log(() -> "License has been found from classpath " + classpathLocation);
					return readAll(is);
					
				} catch (IOException e) {
					LOGGER.atWarn().setCause(e).log(() -> "IOException while reading " + classpathLocation);
				}
			}
		}

		if (legacyClasspathLocation != null) {
			// Legacy files
			final URL url = LicenseManager.class.getClassLoader().getResource(legacyClasspathLocation);
			if (url != null) {
				try (InputStream is = url.openStream()) {
					LOGGER.atInfo().log(() -> "License has been found from classpath " + legacyClasspathLocation);
					return readAll(is);
					
					} catch (IOException e) {
						LOGGER.atWarn().setCause(e).log(() -> "IOException while reading " + legacyClasspathLocation);
					
					}
			}
		}

		final String errorMessage = "License could not be found either in the system property location '"
				+ systemPropertyName + "' = " + systemPropertyValue + LINE_SEPARATOR
						+ "neither in the environment variable location '" + environmentVariableName + "' = " + environmentVariableValue + LINE_SEPARATOR
						+ "neither in the classpath location (" + classpathLocation + ")";
		throw new LicenseNotFoundException(errorMessage);
	}

	/**
	 * (For internal use only) Reads a license either from a file or from base64 encoded license data.
	 *
	 * @param locationOrLicenseData The location to read the license from or the actual
	 *          license data.
	 * @return The actual license or null if it could not be read
	 */
	public static @Nullable byte[] readLicenseFrom(final String locationOrLicenseData) {

		final File file = new File(locationOrLicenseData);

		/* 
		 * Open file itself
		 */
		if (isExistingFile(locationOrLicenseData)) {
			try (final InputStream is = new FileInputStream(file)) {
				final byte[] license = readAll(is);
				return license;
			} catch (final IOException e) {
				LOGGER.atWarn().setCause(e).log(() -> "IOException while reading " + locationOrLicenseData);
				return null;
			}

		} else {
			LOGGER.info("The license data is not a valid path or does not point to an existing file. It will be interpreted as a base64 encoded string containing the license.");
		}

		// This is a Base64 encoded string
		try {
			return Base64.getMimeDecoder().decode(locationOrLicenseData);
			
		} catch (final IllegalArgumentException e) {
			LOGGER.atWarn().setCause(e).log(() -> "The license data '" + mask(locationOrLicenseData) + "' is invalid base64");
			return (INVALID_BASE64).getBytes();
		}
	}

	/**
	 * Reads all the bytes of a stream, returning null if there are none.
	 */
	private static byte[] readAll(final InputStream is) throws IOException {

		final ByteArrayOutputStream result = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int readBytes; (readBytes = is.read(buffer)) != -1;) {
			result.write(buffer, 0, readBytes);
		}
		final byte[] license = result.toByteArray();
		return (license.length > 0) ? license : null;
	}

	private static boolean isExistingFile(final String path) {

		final File file = new File(path);
		return file.exists();
	}

	/** Masks the given string. */
	private static String mask(final String data) {

		final int sideLength = Math.min(Math.max(data.length() - 1, 0) / 2, 3); // Adds *** between, max 3 on each side
		return data.substring(0, sideLength) + "***" + data.substring(data.length() - sideLength);
	}

	/**
 	 * (For internal use only) Decrypts the given byte array and loads the resulting properties.
	 *
	 * @param bytes The encrypted license file's content
	 * @return The loaded properties
	 * @throws LicenseCorruptedException If the properties cannot be loaded for some reason
	 */
	private static Properties decryptProperties(final byte[] bytes) throws LicenseCorruptedException {

		if (bytes == null || bytes.length == 0) {
			throw new NullPointerException("Binary license is empty or null.");
		}

		final byte[] unencryptedBytes;
		try {
			final Cipher ciph = Cipher.getInstance(decode(CIPHER_INDICES));
			ciph.init(Cipher.DECRYPT_MODE, createKey());
			unencryptedBytes = ciph.doFinal(bytes);

		} catch (final Exception e) {
			throw new LicenseCorruptedException("Unable to decrypt the license properties properly. "
					+ "Please verify the integrity of your license file.");
		}
		final Properties result = new Properties();
		try {
			result.load(new ByteArrayInputStream(unencryptedBytes));
		} catch (final Exception e) {
			throw new LicenseCorruptedException("Unable to load the decrypted license properties properly. "
					+ "Please verify the integrity of your license file.");
		}
		return result;
	}

	/**
	 * (For internal use only) Decodes a secret string from given indices into the ALPHABET.
	 *
	 * @param indices  The list of indices characters to get from the alphabet
	 * @return The decoded string.
	 */
	private static String decode(final int[] indices) {

		final StringBuilder result = new StringBuilder();
		for (final int c : indices) {
			result.append(ALPHABET.charAt(c));
		}
		return result.toString();
	}

	/**
	 * (For internal use only) Creates the secret key from the digest of the decoded secret.
	 *
	 * @return The key, or null if it could not be created
	 */
	private static SecretKeySpec createKey() {

		try {
			final String secret = decode(SECRET_INDICES);
			final MessageDigest dig = MessageDigest.getInstance(decode(DIGEST_INDICES));
			final byte[] digest = dig.digest(secret.getBytes());
			return new SecretKeySpec(digest, decode(CIPHER_INDICES));
			
		} catch (final Exception e) {
			return null;
		}
	}
}
