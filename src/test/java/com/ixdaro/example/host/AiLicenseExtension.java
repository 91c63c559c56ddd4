package com.ixdaro.example.host;

import com.ixdaro.lic.licensing.internal.IxdaRoLicense;
import com.ixdaro.lic.licensing.internal.Licensing;

import java.util.Properties;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

/**
 * Tests begin behind the licence gate: while a test class runs, {@link Licensing#getLicense()} answers, in the
 * thread that builds the Spring context, a licence whose AI components are on.
 */
public class AiLicenseExtension implements BeforeAllCallback, AfterAllCallback {

	private static final ExtensionContext.Namespace NAMESPACE = ExtensionContext.Namespace.create(AiLicenseExtension.class);

	/** A licence with the {@code ai-essentials} and {@code ai-extension} components. */
	public static IxdaRoLicense aiLicense() {
		final Properties properties = new Properties();
		properties.setProperty("id", "test-license");
		properties.setProperty("endDate", "4102444800000");
		properties.setProperty("components", "ai-essentials,ai-extension");
		return new IxdaRoLicense(properties);
	}

	@Override
	public void beforeAll(final ExtensionContext context) {
		final MockedStatic<Licensing> licensing = Mockito.mockStatic(Licensing.class, Mockito.CALLS_REAL_METHODS);
		final IxdaRoLicense license = aiLicense();
		licensing.when(Licensing::getLicense).thenReturn(license);
		context.getStore(NAMESPACE).put(MockedStatic.class, licensing);
	}

	@Override
	public void afterAll(final ExtensionContext context) {
		context.getStore(NAMESPACE).remove(MockedStatic.class, MockedStatic.class).close();
	}
}
