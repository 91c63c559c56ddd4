package com.ixdaro.lic.licensing.private_.impl;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encryption of the usage payload sent to the licence server: the payload is encrypted with a fresh
 * symmetric key, itself encrypted with the licence's RSA public key. Results are base64 strings.
 */
public final class EncryptUtils {

	private static final String SYMMETRIC_ALGORITHM = "AES";
	private static final String SYMMETRIC_TRANSFORMATION = "AES/GCM/NoPadding";
	private static final String ASYMMETRIC_ALGORITHM = "RSA";
	private static final String ASYMMETRIC_TRANSFORMATION = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
	private static final int SYMMETRIC_KEY_SIZE = 256;
	private static final int IV_LENGTH = 12;
	private static final int TAG_LENGTH_BITS = 128;
	private static final SecureRandom RANDOM = new SecureRandom();

	private EncryptUtils() {
	}

	/**
	 * Parses a base64 X.509 encoded RSA public key.
	 */
	public static PublicKey parseRSAPublicKey(final String encodedKey) throws InvalidKeySpecException {
		try {
			return KeyFactory.getInstance(ASYMMETRIC_ALGORITHM)
					.generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(encodedKey)));
		} catch (final NoSuchAlgorithmException | IllegalArgumentException e) {
			throw new InvalidKeySpecException(e);
		}
	}

	/** A fresh symmetric key. */
	public static SecretKey generateSymmetricKey() throws GeneralSecurityException {
		final KeyGenerator generator = KeyGenerator.getInstance(SYMMETRIC_ALGORITHM);
		generator.init(SYMMETRIC_KEY_SIZE, RANDOM);
		return generator.generateKey();
	}

	/** The symmetric key encrypted with the public key, in base64. */
	public static String encryptSymmetricKey(final SecretKey key, final PublicKey publicKey)
			throws GeneralSecurityException {
		final Cipher cipher = Cipher.getInstance(ASYMMETRIC_TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		return Base64.getEncoder().encodeToString(cipher.doFinal(key.getEncoded()));
	}

	/** The payload encrypted with the symmetric key, in base64: the IV, then the cipher text. */
	public static String encryptPayload(final String payload, final SecretKey key) throws GeneralSecurityException {
		final byte[] iv = new byte[IV_LENGTH];
		RANDOM.nextBytes(iv);
		final Cipher cipher = Cipher.getInstance(SYMMETRIC_TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
		final byte[] encrypted = cipher.doFinal(payload.getBytes(StandardCharsets.UTF_8));
		final byte[] result = new byte[iv.length + encrypted.length];
		System.arraycopy(iv, 0, result, 0, iv.length);
		System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
		return Base64.getEncoder().encodeToString(result);
	}
}
