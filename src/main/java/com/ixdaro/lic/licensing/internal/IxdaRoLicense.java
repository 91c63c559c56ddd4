package com.ixdaro.lic.licensing.internal;

import com.ixdaro.tech.core.api.properties.IxdaRoProperty;

import java.util.Arrays;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/**
 * The licence, as decrypted from its properties. The no-argument instance is the no-licence
 * object: no component enabled and an end date of 0.
 */
public class IxdaRoLicense {

	/** Name of the system property holding the licence path or data; the one {@code reload} sets. */
	public static final String LICENSE_SYSTEM_PROPERTY = IxdaRoProperty.LICENSE_SYSTEM_PROPERTY.getKey();
	/** Name of the environment variable holding the licence path or data. */
	public static final String LICENSE_ENVIRONMENT_VARIABLE = "IXDARO_LICENSE";
	/** Legacy name of the environment variable. */
	public static final String LICENSE_ENVIRONMENT_VARIABLE_LEGACY = "IXDARO_LICENSE_FILE";
	/** Classpath location of the licence file. */
	public static final String LICENSE_FILENAME = "ixdaro.lic";
	/** Legacy classpath location of the licence file. */
	public static final String LICENSE_FILENAME_LEGACY = "ixdaro-license.lic";

	/** Component enabling the AI essentials. */
	public static final String AI_ESSENTIALS_COMPONENT = "ai-essentials";
	/** Component enabling the AI extension. */
	public static final String AI_EXTENSION_COMPONENT = "ai-extension";

	/** Not bound to a machine. */
	private static final String UNBOUND = "-";

	private final String id;
	private final long startDate;
	private final long endDate;
	private final String mac;
	private final String ip;
	private final String hostname;
	private final int cpuCount;
	private final boolean onDemand;
	private final boolean cloudEnabled;
	private final @Nullable String onDemandLicenseServer;
	private final @Nullable String publicKey;
	private final Set<String> components;
	private volatile String status;

	/** The no-licence object. */
	public IxdaRoLicense() {
		this(new Properties());
		this.status = "No license";
	}

	/**
	 * The licence described by its properties: {@code id}, {@code startDate} and {@code endDate} (epoch
	 * ms), {@code mac}, {@code ip}, {@code hostname} ({@code -} when not bound), {@code cpuCount},
	 * {@code onDemand}, {@code cloudEnabled}, {@code onDemandLicenseServer}, {@code publicKey} and
	 * {@code components} (comma-separated).
	 *
	 * @param properties the decrypted licence properties
	 */
	public IxdaRoLicense(final Properties properties) {
		this.id = properties.getProperty("id", "");
		this.startDate = Long.parseLong(properties.getProperty("startDate", "0").trim());
		this.endDate = Long.parseLong(properties.getProperty("endDate", "0").trim());
		this.mac = properties.getProperty("mac", UNBOUND);
		this.ip = properties.getProperty("ip", UNBOUND);
		this.hostname = properties.getProperty("hostname", UNBOUND);
		this.cpuCount = Integer.parseInt(properties.getProperty("cpuCount", "0").trim());
		this.onDemand = Boolean.parseBoolean(properties.getProperty("onDemand"));
		this.cloudEnabled = Boolean.parseBoolean(properties.getProperty("cloudEnabled"));
		this.onDemandLicenseServer = properties.getProperty("onDemandLicenseServer");
		this.publicKey = properties.getProperty("publicKey");
		this.components = Arrays.stream(properties.getProperty("components", "").split(","))
				.map(String::trim)
				.filter(c -> !c.isEmpty())
				.collect(Collectors.toUnmodifiableSet());
		this.status = "Loaded";
	}

	/** The licence path or data from the environment variable, or {@code null} when unset. */
	public static @Nullable String getLicensePathFromEnvironmentVariable() {
		return getLicensePathFromEnvironmentVariable(LICENSE_ENVIRONMENT_VARIABLE, LICENSE_ENVIRONMENT_VARIABLE_LEGACY);
	}

	/** The value of the environment variable, else of its legacy name, else {@code null}. */
	public static @Nullable String getLicensePathFromEnvironmentVariable(final String envName,
			final @Nullable String legacyEnvName) {
		final String value = System.getenv(envName);
		if (value != null || legacyEnvName == null) {
			return value;
		}
		return System.getenv(legacyEnvName);
	}

	public String getId() {
		return id;
	}

	public long getStartDate() {
		return startDate;
	}

	public long getEndDate() {
		return endDate;
	}

	public String getMac() {
		return mac;
	}

	public String getIp() {
		return ip;
	}

	public String getHostname() {
		return hostname;
	}

	public int getCpuCount() {
		return cpuCount;
	}

	public boolean isOnDemand() {
		return onDemand;
	}

	public boolean isCloudEnabled() {
		return cloudEnabled;
	}

	public @Nullable String getOnDemandLicenseServer() {
		return onDemandLicenseServer;
	}

	public @Nullable String getPublicKey() {
		return publicKey;
	}

	public boolean getAiEssentialsEnabled() {
		return components.contains(AI_ESSENTIALS_COMPONENT);
	}

	public boolean getAiExtensionEnabled() {
		return components.contains(AI_EXTENSION_COMPONENT);
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(final String status) {
		this.status = status;
	}

	@Override
	public String toString() {
		return "*************** License Information ******************" + System.lineSeparator()
				+ "Id: " + id + System.lineSeparator()
				+ "Start date: " + startDate + System.lineSeparator()
				+ "End date: " + endDate + System.lineSeparator()
				+ "Processors: " + cpuCount + System.lineSeparator()
				+ "Bound to MAC/IP/hostname: " + mac + " / " + ip + " / " + hostname + System.lineSeparator()
				+ "On demand: " + onDemand + System.lineSeparator()
				+ "Components: " + components + System.lineSeparator()
				+ "Status: " + status + System.lineSeparator()
				+ "******************************************************";
	}
}
