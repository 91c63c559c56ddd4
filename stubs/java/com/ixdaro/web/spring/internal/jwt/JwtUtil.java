// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.web.spring.internal.jwt;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

public final class JwtUtil {

	private JwtUtil() {}

	/** Parses a Base64 PKCS#8 RSA private key. */
	public static RSAPrivateKey parseRsaPrivateKey(final String base64) {
		try {
			return (RSAPrivateKey)
					KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)));
		} catch (final GeneralSecurityException e) {
			throw new IllegalArgumentException("Not a Base64 PKCS#8 RSA private key", e);
		}
	}
}
