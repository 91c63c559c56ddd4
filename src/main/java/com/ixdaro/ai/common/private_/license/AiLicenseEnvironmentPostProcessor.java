package com.ixdaro.ai.common.private_.license;

import com.ixdaro.ai.common.private_.constants.SecurityConstants;
import com.ixdaro.lic.licensing.internal.IxdaRoLicense;
import com.ixdaro.lic.licensing.internal.Licensing;

import java.util.Map;
import java.util.function.Supplier;

import org.apache.commons.logging.Log;
import org.jspecify.annotations.NonNull;
import org.springframework.boot.EnvironmentPostProcessor;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.logging.DeferredLogFactory;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.util.ClassUtils;

/**
 * Environment post-processor that warns when atoti-ai is on the classpath but the license does not
 * enable it, and forces the MCP server off when the AI Extension is not licensed.
 *
 * <p>The MCP server starter is referenced only by name (see {@link
 * #MCP_SERVER_AUTO_CONFIGURATION_CLASS_NAME}) and tested for presence with {@link
 * ClassUtils#isPresent(String, ClassLoader)}, so this post-processor never loads it.
 */
public class AiLicenseEnvironmentPostProcessor implements EnvironmentPostProcessor {

  /**
   * Forced to false when the AI Extension is not licensed; nothing here ever sets it to true.
   */
  public static final String MCP_SERVER_ENABLED_PROPERTY = "spring.ai.mcp.server.enabled";

  /** Fully-qualified name of the MCP server starter auto-configuration; never loaded here. */
  public static final String MCP_SERVER_AUTO_CONFIGURATION_CLASS_NAME =
      "com.ixdaro.springboot.ai.starter.mcpserver.private_.AtotiMcpServerAutoConfiguration";

  private final Log logger;
  private final Supplier<IxdaRoLicense> licenseSupplier;
  private final String mcpServerAutoConfigurationClassName;

  /**
   * Constructor used by Spring Boot: reads the installed license and probes the real MCP starter
   * class name.
   */
  public AiLicenseEnvironmentPostProcessor(final DeferredLogFactory logFactory) {
    this(logFactory, Licensing::getLicense, MCP_SERVER_AUTO_CONFIGURATION_CLASS_NAME);
  }

  /**
   * Package-private; lets callers in this package supply the license source and the class name
   * probed for the MCP starter.
   */
  AiLicenseEnvironmentPostProcessor(
      final DeferredLogFactory logFactory,
      final Supplier<IxdaRoLicense> licenseSupplier,
      final String mcpServerAutoConfigurationClassName) {
    // A deferred log holds messages until the logging system is initialized, since this runs
    // before it.
    logger = logFactory.getLog(AiLicenseEnvironmentPostProcessor.class);
    this.licenseSupplier = licenseSupplier;
    this.mcpServerAutoConfigurationClassName = mcpServerAutoConfigurationClassName;
  }

  @Override
  public void postProcessEnvironment(
      final @NonNull ConfigurableEnvironment environment,
      final @NonNull SpringApplication application) {
    // The license is read once, so every check below sees the same value.
    final IxdaRoLicense license = licenseSupplier.get();

    // Only warns and changes no property. Essentials-gated beans are left out by
    // ConditionalOnAiEssentialsLicense instead.
    if (!AiLicenseTiers.isEssentialsEnabled(license)) {
      logger.warn(
          "Atoti AI is on the classpath but your license does not enable it. Check that "
              + "your license is correctly installed and that it enables the 'ai-essentials' component. "
              + "The '"
              + SecurityConstants.ATOTI_AI_ENDPOINT
              + "' REST service will not be registered: Auto-Explain, Chat and "
              + "the Atoti UI AI extension are unavailable.");
    }

    // When the AI Extension is unlicensed, force the MCP server off through a highest-priority
    // property source.
    if (!AiLicenseTiers.isExtensionEnabled(license)) {
      // addFirst ranks this source above every other property source, including application files
      // and command-line arguments, so a configured true cannot re-enable the server.
      environment
          .getPropertySources()
          .addFirst(
              new MapPropertySource(
                  "atoti-ai-mcp-server-default", Map.of(MCP_SERVER_ENABLED_PROPERTY, false)));
      // The property is forced either way. The warning fires only when the essentials warning
      // above did not, and only if the starter is on the classpath.
      if (AiLicenseTiers.isEssentialsEnabled(license) && isMcpServerStarterPresent()) {
        logger.warn(
            "The Atoti MCP server is on the classpath but your license does not enable it. "
                + "Check that your license is correctly installed and that it enables the 'ai-extension' component. "
                + "'"
                + MCP_SERVER_ENABLED_PROPERTY
                + "' has been forced to false: the MCP server endpoint is not exposed, so external "
                + "MCP clients and customer-contributed tools are unavailable.");
      }
    }
  }

  private boolean isMcpServerStarterPresent() {
    // Tested by name so the MCP server starter class is never loaded here.
    return ClassUtils.isPresent(
        mcpServerAutoConfigurationClassName, AiLicenseEnvironmentPostProcessor.class.getClassLoader());
  }
}
