/*
 * Builds one RSA signing key and publishes it as a Spring bean wrapped in an immutable JWK set.
 * `mcpJwkSource` hands its inputs to `loadOrGenerateRsaKey`, which tries each key source in turn
 * and returns the first that applies. Each source gives the key a different kind of key ID: a
 * thumbprint for the base64 pair, the keystore alias, or a random UUID for the in-memory key.
 */
package com.ixdaro.springboot.ai.starter.mcpserver.private_.oauth2.authserver;

import com.ixdaro.web.spring.internal.config.JwtProperties;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.source.ImmutableJWKSet;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.proc.SecurityContext;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;

/**
 * Provides the JWK source used by the MCP authorization server to sign JWTs.
 *
 * <h2>Resolution priority</h2>
 *
 * <ol>
 *   <li><strong>Atoti {@link JwtProperties} keypair</strong>, when the bean is available
 *       and carries both keys.</li>
 *   <li><strong>External keystore file</strong>, when {@code jwk.keystore-location} is set.</li>
 *   <li><strong>Ephemeral key</strong> generated in memory; a warning is logged.</li>
 * </ol>
 */
@Configuration(proxyBeanMethods = false)
public class McpJwkSourceConfiguration {

	private static final Logger log = LoggerFactory.getLogger(McpJwkSourceConfiguration.class);

	@Bean
	@ConditionalOnMissingBean
	public JWKSource<SecurityContext> mcpJwkSource(
			McpAuthorizationServerProperties properties, ObjectProvider<JwtProperties> atotiJwtProperties)
			throws GeneralSecurityException, IOException, JOSEException {

		// `getIfAvailable` yields null when no `JwtProperties` bean is defined, and that null
		// makes the first branch below skip.
		RSAKey rsaKey = loadOrGenerateRsaKey(properties.getJwk(), atotiJwtProperties.getIfAvailable());
		// The set holds exactly this one key and cannot change, so the signing key stays the same
		// for the life of the application.
		return new ImmutableJWKSet<>(new JWKSet(rsaKey));
	}

	private RSAKey loadOrGenerateRsaKey(McpAuthorizationServerProperties.JwkProperties jwk, JwtProperties atotiJwtProperties)
			throws GeneralSecurityException, IOException, JOSEException {

		// Both keys must be present; a bean carrying only one of them falls through to the
		// keystore or ephemeral path.
		if (atotiJwtProperties != null && atotiJwtProperties.privateKey() != null && atotiJwtProperties.publicKey() != null) {
			log.info("MCP authorization server: signing JWTs with the Atoti RSA keypair"
					+ " of the JwtProperties bean.");
			return buildRsaKeyFromBase64(atotiJwtProperties.privateKey(), atotiJwtProperties.publicKey());
		}

		// A blank location counts as unset, so "   " falls through to key generation.
		if (jwk.getKeystoreLocation() != null && !jwk.getKeystoreLocation().isBlank()) {
			return loadFromKeystore(jwk);
		}

		log.warn("MCP authorization server: this application exposes no JwtProperties bean"
				+ " carrying the Atoti RSA keypair, and no"
				+ " atoti.server.endpoint.mcp.oauth2.authserver.jwk.keystore-location is set;"
				+ " generating an ephemeral RSA-2048 keypair. All issued JWTs become invalid"
				+ " on restart and Atoti's own JWT validators will reject them. Atoti Server"
				+ " and the Atoti runtime behind the Atoti Python SDK both expose that bean;"
				+ " a hand-assembled application must declare it for any non-throwaway use.");
		return generateEphemeralRsaKey();
	}

	private RSAKey buildRsaKeyFromBase64(String base64Private, String base64Public)
			throws GeneralSecurityException, JOSEException {
		// The public key must be base64 of X.509 SubjectPublicKeyInfo DER and the private key
		// base64 of PKCS#8 DER. The basic decoder used here rejects embedded line breaks with an
		// `IllegalArgumentException`.
		java.security.KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		RSAPublicKey publicKey = (RSAPublicKey) keyFactory.generatePublic(
				new java.security.spec.X509EncodedKeySpec(Base64.getDecoder().decode(base64Public)));
		RSAPrivateKey privateKey = (RSAPrivateKey) keyFactory.generatePrivate(
				new java.security.spec.PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64Private)));
		// Key ID derived from the JWK thumbprint: the same keypair always gets the same kid.
		return new RSAKey.Builder(publicKey).privateKey(privateKey).keyIDFromThumbprint().build();
	}

	private RSAKey loadFromKeystore(McpAuthorizationServerProperties.JwkProperties jwk)
			throws GeneralSecurityException, IOException {

		Resource resource = new DefaultResourceLoader().getResource(jwk.getKeystoreLocation());
		// With no keystore password configured, an empty password is used.
		char[] keystorePassword = jwk.getKeystorePassword() == null
				? new char[0]
				: jwk.getKeystorePassword().toCharArray();
		// With no separate key password, the keystore password is reused to unlock the key entry.
		char[] keyPassword = jwk.getKeyPassword() == null ? keystorePassword : jwk.getKeyPassword().toCharArray();

		KeyStore keyStore = KeyStore.getInstance(detectKeystoreType(jwk.getKeystoreLocation()));
		try (java.io.InputStream in = resource.getInputStream()) {
			keyStore.load(in, keystorePassword);
		}

		String alias = jwk.getKeyAlias();
		// `getKey` returns null for an unknown alias, which the check below turns into a
		// descriptive error. The entry must hold an RSA private key for the cast to succeed.
		RSAPrivateKey privateKey = (RSAPrivateKey) keyStore.getKey(alias, keyPassword);
		Certificate certificate = keyStore.getCertificate(alias);
		if (privateKey == null || certificate == null) {
			throw new IllegalStateException("MCP authorization server: keystore '"
					+ jwk.getKeystoreLocation() + "' does not contain a key entry with alias '"
					+ alias + "'");
		}
		RSAPublicKey publicKey = (RSAPublicKey) certificate.getPublicKey();
		// Using the alias as key ID keeps the kid stable across restarts as long as the keystore
		// is unchanged.
		return new RSAKey.Builder(publicKey).privateKey(privateKey).keyID(alias).build();
	}

	private RSAKey generateEphemeralRsaKey() throws GeneralSecurityException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keyPair = generator.generateKeyPair();
		// A random UUID key ID means every start yields a new kid along with the new keypair.
		return new RSAKey.Builder((RSAPublicKey) keyPair.getPublic())
				.privateKey((RSAPrivateKey) keyPair.getPrivate())
				.keyID(java.util.UUID.randomUUID().toString())
				.build();
	}

	private String detectKeystoreType(String location) {
		// Lowercasing makes the suffix match case-insensitive: "Keys.JKS" becomes "keys.jks" and
		// selects JKS.
		String lower = location.toLowerCase();
		// Only ".jks" and ".keystore" select JKS, and ".jceks" selects JCEKS. Any other name,
		// including ".p12" or no extension, is loaded as PKCS12.
		if (lower.endsWith(".jceks")) {
			return "JCEKS";
		}
		if (lower.endsWith(".jks") || lower.endsWith(".keystore")) {
			return "JKS";
		}
		return "PKCS12";
	}
}
