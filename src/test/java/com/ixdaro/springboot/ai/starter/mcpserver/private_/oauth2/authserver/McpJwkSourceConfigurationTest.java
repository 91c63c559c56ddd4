/*
 * Checks which key the MCP authorization server's JWK source signs with when no JwtProperties bean
 * exists; an empty StaticListableBeanFactory supplies that provider. With default properties the
 * key is generated and has a 36-character ID. Once a keystore location, alias and passwords are
 * set, the key comes from that keystore, takes the alias as its ID and holds the private part.
 * Each run builds a real keystore of the given type with the JDK's keytool.
 */
package com.ixdaro.springboot.ai.starter.mcpserver.private_.oauth2.authserver;

import static org.assertj.core.api.Assertions.assertThat;

import com.ixdaro.web.spring.internal.config.JwtProperties;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKMatcher;
import com.nimbusds.jose.jwk.JWKSelector;

import java.nio.file.Path;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.beans.factory.support.StaticListableBeanFactory;

/** Without the host's key pair, the authorization server signs with the configured keystore's key, else an ephemeral one. */
class McpJwkSourceConfigurationTest {

	@ParameterizedTest
	@ValueSource(strings = {"jks", "jceks"})
	void withoutTheHostKeyPairTheKeystoreKeyElseAnEphemeralKey(final String type, @TempDir final Path folder) throws Exception {
		final Path keystore = folder.resolve("mcp." + type);
		// keytool from the running JDK writes an RSA pair under alias mcp. The store and key
		// passwords differ, so each setting must reach its own use.
		final Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-keyalg", "RSA", "-alias", "mcp", "-dname", "CN=mcp", "-storetype", type,
				"-keystore", keystore.toString(), "-storepass", "store-secret", "-keypass", "key-secret")
				.redirectErrorStream(true).start();
		// Exit code 0 means the keystore was written before the JWK source reads it.
		assertThat(keytool.waitFor()).isZero();
		final McpAuthorizationServerProperties properties = new McpAuthorizationServerProperties();

		assertThat(signingKey(properties).getKeyID()).hasSize(36);
		// The location is given as a file: URI, not a plain path.
		properties.getJwk().setKeystoreLocation(keystore.toUri().toString());
		properties.getJwk().setKeystorePassword("store-secret");
		properties.getJwk().setKeyAlias("mcp");
		properties.getJwk().setKeyPassword("key-secret");
		final JWK key = signingKey(properties);
		assertThat(key.getKeyID()).isEqualTo("mcp");
		assertThat(key.isPrivate()).isTrue();
	}

	/**
	 * Builds a fresh configuration and JWK source on each call. The matcher with no criteria
	 * selects every key; the first is taken, with a null security context.
	 */
	private static JWK signingKey(final McpAuthorizationServerProperties properties) throws Exception {
		return new McpJwkSourceConfiguration()
				.mcpJwkSource(properties, new StaticListableBeanFactory().getBeanProvider(JwtProperties.class))
				.get(new JWKSelector(new JWKMatcher.Builder().build()), null).getFirst();
	}
}
