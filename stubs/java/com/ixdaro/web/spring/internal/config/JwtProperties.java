// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.web.spring.internal.config;

/**
 * The JWT settings: the RSA key pair (Base64 PKCS#8 private key and X.509 public key, no line
 * breaks) and the claim keys of the authorities and of the principal.
 */
public record JwtProperties(String privateKey, String publicKey, String authorityClaimKey, String principalClaimKey) {}
