/*
 * Exercises the static state of Licensing. Without a licence it gives one with AI off and an end
 * date of 0. Reloading a file that is not a licence is refused and leaves the current licence and
 * the licence system property as they were. A usage notification to a refusing licence server
 * returns its refusal. Licensing.reset after each test clears the static state, so no test sees a
 * licence another one loaded.
 */
package com.ixdaro.lic.licensing.internal;

import static org.assertj.core.api.Assertions.assertThat;

import com.ixdaro.example.licenseserver.RefusingLicenseServer;
import com.ixdaro.tech.core.api.properties.IxdaRoProperty;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicensingTest {

	@AfterEach
	void resetLicensing() {
		Licensing.reset();
	}

	@Test
	void withoutLicenseTheAiComponentsAreOffAndTheCheckFails() {
		final IxdaRoLicense license = Licensing.getLicense();

		assertThat(license.getAiEssentialsEnabled()).isFalse();
		assertThat(license.getAiExtensionEnabled()).isFalse();
		assertThat(license.getEndDate()).isZero();
		assertThat(license.getStatus()).contains("License could not be found");
		assertThat(Licensing.checkLicense()).isFalse();
	}

	@Test
	void reloadOfAnInvalidLicenseIsRefusedAndKeepsTheCurrentOne(@TempDir final Path dir) throws Exception {
		final IxdaRoLicense current = Licensing.getLicense();
		// The file holds plain text rather than an encrypted licence, so reload must refuse it.
		final Path notALicense = Files.writeString(dir.resolve("license.lic"), "not an encrypted license");

		// reload answers with a message rather than throwing.
		final String message = Licensing.reload(notALicense.toString());

		assertThat(message).startsWith("The license at " + notALicense + " is not valid: ");
		// isSameAs checks that the very same licence object is kept, not an equal copy.
		assertThat(Licensing.getLicense()).isSameAs(current);
		// The refused reload must not leave its path in the licence system property.
		assertThat(System.getProperty(IxdaRoProperty.LICENSE_SYSTEM_PROPERTY.getKey())).isNull();
	}

	@Test
	void theNotifierGetsTheRefusalOfTheLicenseServer() throws Exception {
		// A fresh 2048-bit RSA key pair is made. Only its public key, encoded and then Base64,
		// goes into the licence's publicKey, so the licence carries a well-formed key.
		final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		final Properties properties = new Properties();
		properties.setProperty("id", "license-1");
		properties.setProperty("publicKey",
				Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded()));
		final IxdaRoLicense license = new IxdaRoLicense(properties);

		// try-with-resources stops the refusing server when the test ends.
		try (RefusingLicenseServer server = new RefusingLicenseServer()) {
			// The notifier is built for this licence and pointed at the refusing server's URL.
			final ILicenseServerNotifier notifier = new LicenseServerNotifierFactory(HttpRequestHandler.INSTANCE)
					.createLicenseServerNotifier(license, 4, server.getUrl(), null, null);

			assertThat(notifier.notifyUsage()).contains(RefusingLicenseServer.REFUSAL);
		}
	}
}
