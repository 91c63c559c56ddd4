package com.ixdaro.springboot.ai.starter.mcpserver.private_.client;

import com.ixdaro.ai.common.private_.license.AiLicenseTiers;
import com.ixdaro.ai.common.private_.properties.DefaultPropertiesUtils;
import com.ixdaro.lic.licensing.internal.IxdaRoLicense;
import com.ixdaro.lic.licensing.internal.Licensing;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jspecify.annotations.NonNull;
import org.springframework.boot.EnvironmentPostProcessor;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.logging.DeferredLogFactory;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * Sets defaults for the MCP client properties as default properties, at the lowest precedence, so
 * an explicit value in the application's own properties still wins.
 *
 * <p>The tool-callback default applies only while the extension is licensed.
 */
public class McpClientDefaultsEnvironmentPostProcessor implements EnvironmentPostProcessor {

  /** Whether connections open at startup. */
  public static final String INITIALIZED_PROPERTY = "spring.ai.mcp.client.initialized";

  /** Whether Spring AI's own tool-callback provider lists the MCP tools. */
  public static final String TOOL_CALLBACK_PROPERTY = "spring.ai.mcp.client.toolcallback.enabled";

  /**
   * Built through the deferred factory because environment post-processors run before logging is
   * configured; messages are held until it is.
   */
  private final Log logger;

  private final Supplier<IxdaRoLicense> licenseSupplier;

  public McpClientDefaultsEnvironmentPostProcessor(DeferredLogFactory logFactory) {
    // Reads the licence when the environment is processed; the package-private constructor lets a
    // caller supply the licence instead.
    this(logFactory, Licensing::getLicense);
  }

  McpClientDefaultsEnvironmentPostProcessor(
      DeferredLogFactory logFactory, Supplier<IxdaRoLicense> licenseSupplier) {
    logger = logFactory.getLog(LogFactory.getLog("atoti.server.chat"));
    this.licenseSupplier = licenseSupplier;
  }

  @Override
  public void postProcessEnvironment(
      @NonNull ConfigurableEnvironment environment, @NonNull SpringApplication application) {
    Map<String, Object> defaults = new HashMap<>();

    // Connections are not opened at startup.
    defaults.put(INITIALIZED_PROPERTY, "false");

    // Atoti's provider lists the tools only when the extension is licensed.
    if (AiLicenseTiers.isExtensionEnabled(licenseSupplier.get())) {
      // Reads the environment before the defaults are merged, so a true here can only come from
      // the application's own properties.
      warnIfToolListingIsHandedBack(environment);
      defaults.put(TOOL_CALLBACK_PROPERTY, "false");
    }

    // Default properties sit below every other property source, so an explicit value anywhere else
    // overrides both entries; addOrMerge merges into an existing default-properties source rather
    // than replacing it.
    DefaultPropertiesUtils.addMissing(defaults, environment);
  }

  private void warnIfToolListingIsHandedBack(ConfigurableEnvironment environment) {
    // Unset, or any value other than "true" in any case, gives no warning.
    if (!Boolean.parseBoolean(environment.getProperty(TOOL_CALLBACK_PROPERTY))) {
      return;
    }
    logger.warn(
        "'%s' is set to true, so Spring AI's tool-callback provider lists the additional MCP"
            .formatted(TOOL_CALLBACK_PROPERTY)
            + " tools instead of Atoti's. Three guarantees go with it: the tool listing"
            + " is cached once for the whole application rather than per calling identity, so one user's"
            + " catalogue can be served to another; one unreachable server fails the whole listing instead"
            + " of only its own tools; and two connections whose tools would be named alike no longer"
            + " stop the application, they silently lose a server's tools. Remove the property to keep"
            + " Atoti's provider.");
  }
}
