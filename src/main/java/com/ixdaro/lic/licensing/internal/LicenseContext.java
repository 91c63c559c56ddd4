package com.ixdaro.lic.licensing.internal;

import static com.ixdaro.lic.licensing.internal.LicensingInternal.LOGGER;
import static com.ixdaro.lic.licensing.private_.impl.LicensingUtil.NEW_LINE;

import com.ixdaro.lic.licensing.private_.activation.LicenseException;
import com.ixdaro.lic.licensing.private_.activation.Platform;
import com.ixdaro.lic.licensing.private_.impl.ILicenseManager;
import com.ixdaro.lic.licensing.private_.impl.LicensingUtil;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.util.IPair;
import com.ixdaro.tech.core.api.util.Pair;
import com.ixdaro.tech.core.internal.time.ITimeSupplier;
import com.ixdaro.tech.numalib.internal.platform.IPlatform;
import com.ixdaro.tech.numalib.internal.platform.share.VirtualPlatform;

import java.io.IOException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.spec.InvalidKeySpecException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import lombok.AccessLevel;
import lombok.Getter;

import org.jspecify.annotations.Nullable;

/**
 * Represents the context necessary to process a License.
 */
final class LicenseContext implements AutoCloseable {

  /**
   * Dates are shown in the JVM's default time zone, in the locale's long format.
   */
  private static final DateTimeFormatter DATE_FORMATTER =
      DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG).withZone(ZoneId.systemDefault());
  private static final String SCHEDULER_THREAD_NAME = "IxdaRo License";

  /** This is just a way to differentiate a non-loadable license from a not yet loaded license. */
  private static final IxdaRoLicense NO_LICENSE = new IxdaRoLicense();

  /** The known number of cpus. */
  private final int cpuCount;
  /** The license. */
  private volatile IxdaRoLicense license;
  /** The binary license, or {@code null} if not yet loaded. */
  private volatile @Nullable byte[] binaryLicense;
  /** Whether the init check has been done. */
  private volatile boolean initCheckDone = false;
  /** The result of the init check. */
  private volatile boolean initCheckResult = false;
  /** The scheduler notifying the licensing server. */
  private NotifyingScheduler scheduler;
  /** The error message returned while contacting the licensing server, if any. */
  private volatile Optional<String> onDemandLicenseError;

  /** The component managing the time. */
  private final ITimeSupplier timeSupplier;

  /** Supplier of the {@link IHttpRequestHandler} to use to connect to the licensing server. */
  private final Supplier<IHttpRequestHandler> httpRequestHandlerSupplier;

  /** The object that manages the encryption/decryption and parsing of the licenses. */
  @Getter(AccessLevel.PACKAGE) private final ILicenseManager licenseManager;

  /** The object that instantiates the {@link ILicenseServerNotifier}. */
  private final ILicenseServerNotifierFactory licenseServerNotifierFactory;

  /**
   * Starts a new license context.
   *
   * @param timeSupplier the time supplier to use
   * @param licenseManager the licensing manager to use
   * @param licenseServerNotifierFactory the factory of {@link ILicenseServerNotifier}
   */
  LicenseContext(
      ITimeSupplier timeSupplier,
      ILicenseManager licenseManager,
      ILicenseServerNotifierFactory licenseServerNotifierFactory) {
    this.timeSupplier = timeSupplier;
    this.httpRequestHandlerSupplier = licenseServerNotifierFactory.getHttpRequestHandlerSupplier();
    this.licenseManager = licenseManager;
    this.licenseServerNotifierFactory = licenseServerNotifierFactory;
    // On a virtual platform the processors of the underlying machine are counted, so the virtual
    // view cannot lower the count compared with the license.
    final IPlatform platform = IPlatform.CURRENT_PLATFORM;
    if (platform instanceof VirtualPlatform vp) {
      this.cpuCount = vp.getUnderlying().getProcessorCount();
    } else {
      this.cpuCount = platform.getProcessorCount();
    }
  }

  /**
   * Returns the duration after which an on-demand license is considered invalid if the connection
   * to the associated licensing server cannot be established.
   */
  private long toleranceDelay() {
    // 20 minutes, that is 1,200,000 ms. The same value bounds the initial retries and the
    // tolerance given to the background job.
    return Duration.ofMinutes(20).toMillis();
  }

  /**
   * Returns the IxdaRoLicense.
   *
   * @return the license.
   */
  IxdaRoLicense getLicense() {
    if (this.license == null) {
      // Locks on the class object, the same lock reset() uses, so loading and resetting never
      // interleave, even across several contexts in one JVM. The second null check inside the lock
      // relies on license being volatile.
      synchronized (IxdaRoLicense.class) {
        if (this.license == null) {
          LOGGER.info("Activating IxdaRo Licensing Agent.");
          // Load the binary license and decode it to a (String) message
          // then parse this message into a new license
          try {
            final byte[] binaryLicense = this.licenseManager.getBinaryLicense(IxdaRoLicense.class);
            final IxdaRoLicense license = this.licenseManager.getLicense(IxdaRoLicense.class, binaryLicense);
            // binaryLicense is written before the volatile license. A thread that sees a non-null
            // license therefore also sees the matching bytes. Both are assigned only after reading
            // and parsing have both succeeded.
            this.binaryLicense = binaryLicense;
            this.license = license;
          } catch (final NullPointerException | LicenseException e) {
            // NO_LICENSE is one shared static instance, so this status message is visible through
            // every context that failed to load. reset() puts license back to null, so the next
            // call tries to load again.
            this.license = NO_LICENSE;
            LOGGER.atError().log(() -> "Error loading license: " + e.getMessage());
            this.license.setStatus(e.getMessage());
          } finally {
            // Runs on both the success and the failure path. By this point license is already
            // non-null, so the getLicense() calls inside the logger return at once.
            logLicenseInfoOnce();
          }
        }
      }
    }
    return this.license;
  }

  /**
   * Returns the binary license, or {@code null} if not yet loaded.
   */
  @Nullable byte[] getBinaryLicense() {
    if (this.binaryLicense == null) {
      getLicense();
    }
    return this.binaryLicense;
  }

  /**
   * Resets the license, forcing the reload at the next call to {@link #getLicense()}.
   */
  void reset() {
    // If the license is null, let's avoid synchronization
    if (license != null) {
      synchronized (IxdaRoLicense.class) {
        // Checking again the state of the license within synchronized block
        if (license != null) {
          LicensingInternal.LOGGER.info("Resetting IxdaRo Licensing Agent.");
          // There will be a new resetLicense
          license = null;
          binaryLicense = null;
          initCheckDone = false;
          stopScheduler();
        }
      }
    }
  }

  /**
   * Verifies the license: the first call performs the initial verification, the following calls
   * perform the incremental one.
   *
   * @return whether the license is valid
   */
  boolean verifyLicense() {
    // Fast check to avoid entering the synchronized section once the init check is done.
    if (!this.initCheckDone) {
      // Uses the instance monitor, not the class lock used by getLicense(). verifyLicenseInit()
      // takes the class lock while holding this one.
      synchronized (this) {
        if (!this.initCheckDone) {
          // If verifyLicenseInit() throws (for example on an unrecognised license server name),
          // initCheckDone stays false and the next call runs the initial check again.
          final boolean verifyLicenseInit = verifyLicenseInit();
          this.initCheckDone = true;
          this.initCheckResult = verifyLicenseInit;

          return verifyLicenseInit;
        }
      }
    }

    return verifyLicenseIncr();
  }

  /**
   * Performs the first verification of the license and returns the success (or failure) of the
   * verification.
   *
   * @return whether the license is valid
   */
  private boolean verifyLicenseInit() {
    if (getLicense() == NO_LICENSE) {
      return false;
    }

    String cloudId = null;
    String cloudProvider = null;

    // invokeAny returns the first probe that completes normally and cancels the others.
    // ExecutionException means all three probes failed, and TimeoutException means none answered
    // within one minute. Either way cloudId stays null and the machine is treated as not being in
    // the cloud.
    final ExecutorService service = Executors.newCachedThreadPool();
    try {
      final IPair<String, String> pair =
          service.invokeAny(
              Arrays.<Callable<IPair<String, String>>>asList(
                  () ->
                      new Pair<>(
                          new String(
                              this.httpRequestHandlerSupplier
                                  .get()
                                  .httpRequestSync(
                                      "http://169.254.169.254/latest/meta-data/instance-id",
                                      null,
                                      Collections.emptyList(),
                                      null,
                                      50)),
                          "AWS"),
                  () ->
                      new Pair<>(
                          new String(
                              this.httpRequestHandlerSupplier
                                  .get()
                                  .httpRequestSync(
                                      "http://169.254.169.254/metadata/instance/compute/vmId"
                                          + "?api-version=2017-04-02&format=text",
                                      null,
                                      List.of(new Pair<>("Metadata", Boolean.toString(true))),
                                      null,
                                      50)),
                          "Azure"),
                  () ->
                      new Pair<>(
                          new String(
                              this.httpRequestHandlerSupplier
                                  .get()
                                  .httpRequestSync(
                                      "http://metadata.google.internal/computeMetadata/v1/instance"
                                          + "/id",
                                      null,
                                      List.of(new Pair<>("Metadata-Flavor", "Google")),
                                      null,
                                      50)),
                          "GCP")),
              1,
              TimeUnit.MINUTES);

      // The provider label travels with the id that answered first. Both are non-null here, and
      // the label is always one of the three values isReallyCloudId() accepts.
      cloudId = pair.getLeft();
      cloudProvider = pair.getRight();
    } catch (InterruptedException e) {
      // Restores the interrupt flag before escaping, so callers up the stack can still observe the
      // interruption.
      Thread.currentThread().interrupt();
      throw new IxdaRoRuntimeException(e);
    } catch (ExecutionException | TimeoutException e) {
      // do nothing. We couldn't get a response from any cloud
    } finally {
      // shutdown() lets no new tasks in; invokeAny has already cancelled the probes that did not
      // win.
      service.shutdown();
    }

    final boolean onDemand = this.license.isOnDemand();
    // For a non-on-demand license, a well-formed cloud id is accepted only when the license is
    // cloud-enabled. On-demand licenses skip this check, and for them the id only feeds the server
    // notification.
    if (cloudId != null) {
      // We are in the cloud.
      // If we are using an on-demand license, we can keep going with the classic verifications.
      if (!onDemand && isReallyCloudId(cloudId, cloudProvider)) {
        // However, if it is not an on-demand license and we may be on a cloud machine,
        // then we check if we are authorized to be on a cloud.
        if (this.license.isCloudEnabled()) {
          // Yes we are authorized
          LOGGER.debug(
              "We detected that you are running on the cloud. This license allows it.");
        } else {
          // No we are not, we fail
          this.license.setStatus(
              "This license cannot be used in a cloud. Please request an on-demand license.");
          return false;
        }
      }

      // Additional check to avoid keeping 'bad' ids, and cap of the length of the Id.
      final int maxCloudIdLength = 200;
      // Runs for on-demand licenses too, so only ids that match the provider's format are ever
      // sent on. A malformed id is dropped together with its provider.
      if (!isReallyCloudId(cloudId, cloudProvider)) {
        // The ID that we have does not respect the specification of the cloud provider
        LOGGER.debug(
            "We detected that you are running on the cloud: {}. The id of the VM is suspicious: {}",
            cloudProvider,
            cloudId);
        // So we reset it to null to avoid having any issue when using it.
        cloudId = null;
        cloudProvider = null;
      } else if (cloudId.length() > maxCloudIdLength) {
        // The ID that we have is really long
        // So we decide to truncate the ID to store
        LOGGER.debug(
            "We detected that you are running on the cloud: {}."
                + " The id of the VM is suspiciously long: {}",
            cloudProvider,
            cloudId);
        // Only well-formed ids reach this point. Example: a 250-character id is cut to its first
        // 200 characters.
        cloudId = cloudId.substring(0, maxCloudIdLength);
      }
    }

    if (!verifyLicenseRestrictions()) {
      return false;
    }

    if (onDemand) {
      // Additional verification in the case of on-demand license.
      // The verification of the correctness of an on-demand license is done by contacting a
      // licensing service.
      if (!verifyLicenseOnDemandInit(cloudProvider, cloudId)) {
        return false;
      }
    }

    // Overwrites any "will keep trying" status left by a retry that later succeeded.
    this.license.setStatus("License loaded and tested successfully.");
    LOGGER.info(this.license.getStatus());
    return true;
  }

  /**
   * Verifies that the given {@code id} is, in reality, a cloud id for the given {@code
   * cloudProvider}.
   *
   * @param id the potential id
   * @param cloudProvider the provider to reference
   * @return {@code true} if the given {@code id} is, in reality, a cloud id
   */
  static boolean isReallyCloudId(String id, String cloudProvider) {
    // The patterns must match the whole string. "i-0abc12" passes the AWS pattern;
    // "a1-b2-c3-d4-e5" passes the Azure one (five alphanumeric groups joined by four hyphens);
    // "123456" passes the GCP one. A null provider makes the switch throw.
    return switch (cloudProvider) {
      case "AWS" -> id.matches("i-[a-zA-Z0-9]+");
      case "Azure" -> id.matches("([a-zA-Z0-9]+-){4}[a-zA-Z0-9]+");
      case "GCP" -> id.matches("\\d+$");
      default ->
          throw new IxdaRoRuntimeException("Unrecognized Cloud Provider: " + cloudProvider + ".");
    };
  }

  private boolean verifyLicenseRestrictions() {
    // Sanity check...
    if (this.license.getEndDate() == 0) {
      LOGGER.error(
          "Your license is not valid because it has no end date. Please contact "
              + "IxdaRo support team.");
      this.license.setStatus(
          "Your license is not active: no end date has been specified." + NEW_LINE
              + "Please contact IxdaRo.");
      return false;
    }

    // Verify that the current date is in between start date and end date
    final long millis = this.timeSupplier.currentTimeMillis();
    final boolean expired = millis > this.license.getEndDate();
    // A start date of 0 or less means there is no lower bound.
    final boolean notYetValid = this.license.getStartDate() > 0
        && millis < this.license.getStartDate();
    if (expired || notYetValid) {
      LOGGER.error("Your license has expired, please contact IxdaRo to have a new one");
      this.license.setStatus(
          "Your license is not active: system date ("
              + DATE_FORMATTER.format(Instant.ofEpochMilli(millis))
              + ") is not between start date ("
              + DATE_FORMATTER.format(Instant.ofEpochMilli(this.license.getStartDate()))
              + ") and end date ("
              + DATE_FORMATTER.format(Instant.ofEpochMilli(this.license.getEndDate()))
              + ")."
              + NEW_LINE
              + "Please contact IxdaRo.");
      return false;
    }

    // Warns without failing. Example: with the end date three days from now, now + 7 days is past
    // the end date, so the warning is logged.
    if (millis + Duration.ofDays(7).toMillis() > this.license.getEndDate()) {
      LOGGER
          .warn(
              "Your license will expire on {}. Please contact IxdaRo.",
              DATE_FORMATTER.format(Instant.ofEpochMilli(this.license.getEndDate())));
    }

    boolean binding = false;

    // "-" in a binding field means the license is not bound on that attribute. Any real binding
    // sets binding, which the final restriction check reads.
    if (!"-".equals(this.license.getMac())) {
      binding = true;
      final String mac;
      try {
        mac = Platform.getLocalHostMacAddress();
      } catch (final IOException e) {
        this.license.setStatus("Unable to obtain MAC Address because of IOException.");
        LOGGER.error(this.license.getStatus(), e);
        return false;
      }

      if (mac.isEmpty()) {
        this.license.setStatus("Unable to obtain MAC Address (empty MAC Address).");
        LOGGER.error(this.license.getStatus());
        return false;
      }

      if (!Platform.equals(mac, this.license.getMac())) {
        LOGGER.error(
            "Your license is bound to another machine (your MAC Address: {}, license MAC "
                + "Address: {})",
            mac,
            this.license.getMac());

        this.license.setStatus(
            "Your license is bound to another machine (your MAC Address: "
                + mac
                + ", license MAC Address: "
                + this.license.getMac()
                + ").");
        return false;
      }
    }

    if (!"-".equals(this.license.getIp())) {
      binding = true;
      final String ip;
      try {
        ip = Platform.getLocalHostAddress();
      } catch (final UnknownHostException e) {
        LOGGER.error("Unable to obtain Ip because of UnknownHostException", e);
        this.license.setStatus("Unable to obtain Ip because of UnknownHostException");
        return false;
      }

      // The IP must match exactly, while the hostname below is compared ignoring case.
      if (!ip.equals(this.license.getIp())) {
        LOGGER.error(
            "Your license is bound to another machine (your IP Address: {}, license IP Address: "
                + "{})",
            ip,
            this.license.getIp());

        this.license.setStatus(
            "Your license is bound to another machine (your IP Address: "
                + ip
                + ", license IP Address: "
                + this.license.getIp()
                + ").");
        return false;
      }
    }

    if (!"-".equals(this.license.getHostname())) {
      binding = true;
      final String hostname;
      try {
        hostname = Platform.getLocalHostName();
      } catch (final UnknownHostException e) {
        LOGGER.error("Unable to obtain Hostname because of UnknownHostException", e);
        this.license.setStatus("Unable to obtain Hostname because of UnknownHostException");
        return false;
      }

      if (!hostname.equalsIgnoreCase(this.license.getHostname())) {
        LOGGER.error(
            "Your license is bound to another machine (your hostname: {}, license hostname: {})",
            hostname,
            this.license.getHostname());

        this.license.setStatus(
            "Your license is bound to another machine (your hostname: "
                + hostname
                + ", license hostname: "
                + this.license.getHostname()
                + ").");
        return false;
      }
    }

    // A license core count of 0 or less skips this comparison. The final check below still rejects
    // such a value for non-on-demand licenses. Example: license 8, machine 16 gives a failure.
    if (this.license.getCpuCount() > 0 && this.cpuCount > this.license.getCpuCount()) {
      LOGGER.error(
          "The license is limited to {} cores which is less than the number of cores in the server"
              + ": {}. Please contact IxdaRo support team.",
          this.license.getCpuCount(),
          this.cpuCount);

      this.license.setStatus(
          "The number of cores allowed by the license is not enough to operate on this server."
              + NEW_LINE
              + "Cores allowed by the license: "
              + this.license.getCpuCount()
              + "."
              + NEW_LINE
              + "Cores in the server: "
              + this.cpuCount
              + "."
              + NEW_LINE
              + "Please contact the IxdaRo support team.");
      return false;
    }

    // && binds tighter than ||, so this reads as (no binding and not cloud-enabled) or cores ≤ 0
    // or end date ≤ 0. All of it applies only to non-on-demand licenses. Example: an unbound,
    // non-cloud license with valid dates is still rejected.
    if (!this.license.isOnDemand() && (!binding && !this.license.isCloudEnabled()
        || this.license.getCpuCount() <= 0
        || this.license.getEndDate() <= 0)) {
      LOGGER.error(
          "The license is not valid due to bad restrictions. Please contact IxdaRo support "
              + "team.");
      this.license.setStatus(
          "The license is not valid due to violated restrictions."
              + NEW_LINE
              + "Please contact the IxdaRo support team.");
      return false;
    }

    return true;
  }

  /**
   * Calculates the URL of the license server to contact and then instantiate the
   * {@link NotifyingScheduler} to contact the server and return the result of the first contact.
   *
   * @param cloudProvider the cloud provider of the VM
   * @param cloudId the id of the VM on the cloud
   * @return {@code true} if the initial check has succeeded, {@code false} otherwise.
   */
  private boolean verifyLicenseOnDemandInit(final String cloudProvider, final @Nullable String cloudId) {
    final String url;

    // A null server name makes the switch throw. An unknown name throws rather than returning
    // false, so it propagates out of verifyLicense().
    switch (this.license.getOnDemandLicenseServer()) {
      case "AWS_EU_WEST_1_TEST":
        url = "https://eu-west-1-aws-licensing.cloud.ixdaro.com/test/licensing-v0";
        break;
      case "AWS_EU_WEST_1_UAT":
        url = "https://eu-west-1-aws-licensing.cloud.ixdaro.com/uat/licensing-v0";
        break;
      case "AWS_EU_WEST_1_PROD":
        url = "https://eu-west-1-aws-licensing.cloud.ixdaro.com/prod/licensing-v0";
        break;

      case "AVInvalidUrlCode":
        url = "https://ixdaro.com/invalidurlfortest";
        break;
      default:
        throw new IxdaRoRuntimeException(
            "Unsupported/unrecognized license server: " + this.license.getOnDemandLicenseServer()
                + ".");
    }

    final ILicenseServerNotifier licenseServerNotifier;
    try {
      licenseServerNotifier =
          this.licenseServerNotifierFactory.createLicenseServerNotifier(
              this.license, this.cpuCount, url, cloudProvider, cloudId);
    } catch (InvalidKeySpecException e) {
      this.license.setStatus(
          "Unable to check license server for initial check because of an encryption issue.");
      LOGGER.error(this.license.getStatus(), e);
      return false;
    }

    try {
      // End of initial time period where the on-demand server can be contacted.
      // -1 means that we have not yet failed contacting the server.
      long endOfToleranceTime = -1;
      // Delay before the next retry; 0 means that it has not been decided yet.
      long delayBetweenConnections = 0;

      // We start by contacting the on-demand server for the first time. If that can't be done
      // before the end of the tolerance period, we consider that we can't load the license.
      while (true) {
        try {
          // An empty Optional means the server accepted the usage. A server-reported error fails
          // at once without retrying. Only IOException and RecoverableLicensingException lead to a
          // retry.
          this.onDemandLicenseError = licenseServerNotifier.notifyUsage();

          final boolean verified = this.onDemandLicenseError.isEmpty();

          if (verified) {
            LOGGER.info("Connection to license server succeeded.");
          } else {
            this.license.setStatus(this.onDemandLicenseError.get());
            return false;
          }

          // If we succeeded connecting to the licensing server, we set up the scheduled task
          // notifying of the usage.
          final BackgroundJobLicenseServerNotifier notifyingTask =
              new BackgroundJobLicenseServerNotifier(this, licenseServerNotifier, toleranceDelay());
          // And now we start the task which will run periodically.
          this.scheduler = new NotifyingScheduler(notifyingTask);
          // The scheduler is stored before its thread starts, so stopScheduler() can reach it. The
          // thread is a daemon, so it never keeps the JVM alive.
          Thread backgroundThread = new Thread(this.scheduler, SCHEDULER_THREAD_NAME);
          backgroundThread.setDaemon(true);
          backgroundThread.start();

          return true;
        } catch (IOException | RecoverableLicensingException e) {
          final long currentTime = this.timeSupplier.currentTimeMillis();
          this.license
              .setStatus("Unable to contact license server for initial check. Will keep trying.");
          // The 20-minute window is measured from the first failed attempt, not from the start of
          // the check.
          if (endOfToleranceTime == -1) {
            // First failure: the tolerance period starts now.
            endOfToleranceTime = currentTime + toleranceDelay();
          }
          if (delayBetweenConnections == 0) {
            // Delaying until the first restart attempt (15 seconds). It increases if the attempts
            // fail again (doubling).
            delayBetweenConnections = 15 * 1000;
          }
          // Retries while the next attempt would still fall inside the window. Example, ignoring
          // request time: attempts run at 0, 15, 45, 105, 225, 465 and 945 seconds. After that,
          // 945 + 960 is past 1200, so the check fails.
          if (currentTime + delayBetweenConnections < endOfToleranceTime) {
            // The next retry would still happen during the tolerance period.
            // So that it is possible to retry connecting to the server.
            final String textDelay =
                delayBetweenConnections / 1000 < 60
                    ? delayBetweenConnections / 1000 + " seconds."
                    : delayBetweenConnections / (60 * 1000) + " minutes.";
            // Delays of 60 seconds or more are shown in whole minutes. Example: 60000 ms prints "1
            // minutes.", and 120000 ms prints "2 minutes."
            LOGGER.atWarn()
                .setCause(e)
                .log(
                    () ->
                        "Unable to contact license server for initial check. Retry in "
                            + textDelay);
            // Effectively waiting to try again.
            this.timeSupplier.sleep(delayBetweenConnections);
            // The next retry will happen in a longer amount of time.
            delayBetweenConnections = delayBetweenConnections * 2;
          } else {
            this.license.setStatus(
                "Unable to contact license server for initial check. Retrying failed.");
            return false;
          }
        }
      }
    } catch (final GeneralSecurityException e) {
      this.license.setStatus(
          "Unable to check license server for initial check because of a security issue.");
      LOGGER.error(this.license.getStatus(), e);
      return false;
    } catch (InterruptedException e) {
      this.license.setStatus(
          "Unable to check license server for initial check - retry was interrupted.");
      LOGGER.error(this.license.getStatus());
      Thread.currentThread().interrupt();
      return false;
    }
  }

  /**
   * Reads initCheckResult only; it is never recomputed until reset() clears initCheckDone.
   */
  private boolean verifyLicenseIncr() {
    // Fast case replying false if the initial check failed.
    if (!this.initCheckResult) {
      return false;
    }

    // For a non on-demand license we only check the end date.
    // For on-demand license we check the status of the heart-beat.
    if (!this.license.isOnDemand()) {
      final long millis = this.timeSupplier.currentTimeMillis();

      // We only check if we are after the end date.
      // It has already been checked before that we were not before the start date.
      final boolean expired = millis > this.license.getEndDate();

      if (expired) {
        LOGGER.error("Your license has expired, please contact IxdaRo to have a new one");
        this.license.setStatus(
            "Your license has expired: system date ("
                + DATE_FORMATTER.format(Instant.ofEpochMilli(millis))
                + ") is after end date ("
                + DATE_FORMATTER.format(Instant.ofEpochMilli(this.license.getEndDate()))
                + ")."
                + NEW_LINE
                + "Please contact IxdaRo.");
        return false;
      }

      return true;
    }

    if (this.scheduler.isStopped()) {
      this.license.setStatus(
          "The notification of usage to the license server has been stopped.");
      return false;
    }

    // Holds either the error the server returned or the error recorded by the background job or by
    // an interruption.
    if (this.onDemandLicenseError.isPresent()) {
      return false;
    }

    // "Late" means the current notification started more than two periods (10 minutes) ago.
    if (this.scheduler.isLate()) {
      this.license.setStatus("The notification of usage to the license server is running late."
          + NEW_LINE
          + "Please check that your server has enough resources.");
      return false;
    }

    return true;
  }

  /** Stops the scheduler notifying the licensing server. */
  void stopScheduler() {
    if (this.scheduler != null) {
      this.scheduler.stop();
      // We reset the variable so that it creates a new scheduler if we want to keep using this
      // license
      this.scheduler = null;
    }
  }

  @Override
  public void close() {
    stopScheduler();
  }

  public void logLicenseInfoOnce() {
    final Runnable infoLogger = () -> {
      LOGGER.atInfo().log(() -> this + NEW_LINE + this.getLicense().toString()
          + NEW_LINE
          + "Atoti Server version: 6.2.2");
      // Uses the system clock, not timeSupplier, so a custom time supplier does not affect this
      // warning. The day count is truncated, so 29.9 days prints as 29.
      if (new Date(this.getLicense().getEndDate()).toInstant()
          .isBefore(Instant.now().plus(30, ChronoUnit.DAYS))) {
        LOGGER.atWarn().log(() ->
            "The currently loaded license is set to expire in "
                + Instant.now().until(new Date(this.getLicense().getEndDate()).toInstant(), ChronoUnit.DAYS)
                + " days. Consider using a new one."
        );
      }
    };
    LicensingInternal.LICENSE_INFO_RUNNER.runOnce(infoLogger);
  }

  @Override
  public String toString() {
    return NEW_LINE
        + "*************** Platform Information *****************"
        + NEW_LINE
        + "System Time: "
        + DATE_FORMATTER.format(Instant.ofEpochMilli(this.timeSupplier.currentTimeMillis()))
        + NEW_LINE
        + "Number of Processors: "
        + this.cpuCount
        + NEW_LINE
        + "MAC address: "
        + LicensingUtil.getMac()
        + NEW_LINE
        + "IP address: "
        + LicensingUtil.getIp()
        + NEW_LINE
        + "Hostname: "
        + LicensingUtil.getHostname()
        + NEW_LINE
        + "******************************************************";
  }


  /*
   * Calls the license server, updates the status of the IxdaRoLicense when recovering from an
   * interrupted connection to the licensing server, and updates the onDemandLicenseError in case of
   * an error.
   */
  /** The underlying class to notify of the usage. */
  static final class BackgroundJobLicenseServerNotifier implements Runnable {

    /** The service notifying the usage to the licensing server. */
    private final ILicenseServerNotifier licenseServerNotifier;

    /** The time (in ms) allowed for the agent to not be able to contact the licensing server. */
    private final long toleranceDelay;

    /** The timestamp of the beginning of the first successful notification. */
    private long initialSuccessfulNotificationTimestamp;

    /** The timestamp of the beginning of the last network failure. */
    private Optional<Long> lastNetworkFailureStartTimestamp;

    private final LicenseContext parentLicenseContext;

    private BackgroundJobLicenseServerNotifier(
        LicenseContext parentLicenseContext,
        ILicenseServerNotifier licenseServerNotifier,
        long toleranceDelay) {
      this.initialSuccessfulNotificationTimestamp =
          parentLicenseContext.timeSupplier.currentTimeMillis();
      this.lastNetworkFailureStartTimestamp = Optional.empty();
      this.parentLicenseContext = parentLicenseContext;
      this.licenseServerNotifier = licenseServerNotifier;
      this.toleranceDelay = toleranceDelay;
    }

    @Override
    public void run() {
      // This runnable is called by a NotifyingScheduler on a regular basis.
      // We keep track of whether an error was already present before this notification.
      final boolean firstConnectionError = this.parentLicenseContext.onDemandLicenseError.isPresent();
      try {
        // If notifyUsage() throws, this assignment does not happen and the previous error value is
        // kept.
        this.parentLicenseContext.onDemandLicenseError = this.licenseServerNotifier.notifyUsage();

        if (this.parentLicenseContext.onDemandLicenseError.isEmpty()) {
          LOGGER.info("Usage notification to license server succeeded.");
          if (this.lastNetworkFailureStartTimestamp.isPresent()) {
            this.parentLicenseContext.license.setStatus("License loaded and tested successfully.");
            this.lastNetworkFailureStartTimestamp = Optional.empty();
          }
          if (firstConnectionError) {
            // Recovering from a previous error: refresh the session id
            this.licenseServerNotifier.refreshSessionId();
            this.initialSuccessfulNotificationTimestamp =
                this.parentLicenseContext.timeSupplier.currentTimeMillis();
            this.lastNetworkFailureStartTimestamp = Optional.empty();
          }

        } else {
          this.parentLicenseContext.license.setStatus(
              this.parentLicenseContext.onDemandLicenseError.get());
          LOGGER.error(this.parentLicenseContext.license.getStatus());
        }

      } catch (final IOException | RecoverableLicensingException e) {
        final long currentTimestamp = this.parentLicenseContext.timeSupplier.currentTimeMillis();

        // During an interval of time (defined by toleranceDelay), the agent is allowed to be unable
        // to join the licensing server before being considered invalid.
        // If it is the first connection failure, reset the timestamp of the beginning of a new
        // failing streak.
        if (this.lastNetworkFailureStartTimestamp.isEmpty()) {
          // The status and start time are set only on the first failure of a streak. Later
          // failures keep the original start time.
          this.parentLicenseContext.license.setStatus("Unable to check license on the distant server.");
          this.lastNetworkFailureStartTimestamp = Optional.of(currentTimestamp);
        }

        final boolean limitedDelaySinceInitialNotification =
            currentTimestamp - this.initialSuccessfulNotificationTimestamp < this.toleranceDelay;

        final boolean limitedDelaySinceFirstFailure =
            currentTimestamp - this.lastNetworkFailureStartTimestamp.get() > this.toleranceDelay;

        if (!limitedDelaySinceInitialNotification && !limitedDelaySinceFirstFailure) {
          LOGGER
              .atWarn()
              .setCause(e)
              .log(
                  () ->
                      this.parentLicenseContext.license.getStatus()
                          + " License is temporarily still considered valid, will retry connecting"
                          + " to the license service.");
        } else {
          LOGGER
              .atError()
              .setCause(e)
              .log(
                  () ->
                      this.parentLicenseContext.license.getStatus()
                          + " License is considered invalid.");
          // Keeps an error already recorded, such as one reported by the server, instead of
          // overwriting it with the network status.
          if (this.parentLicenseContext.onDemandLicenseError.isEmpty()) {
            this.parentLicenseContext.onDemandLicenseError =
                Optional.of(this.parentLicenseContext.license.getStatus());
          }
        }

      } catch (GeneralSecurityException e) {
        // Unrecoverable security error, no point in retrying anything
        throw new IxdaRoRuntimeException(e);
      }
    }
  }

  /** The scheduler notifying the licensing server. */
  static final class NotifyingScheduler implements Runnable {

    static final long NOTIFICATION_PERIOD = Duration.ofMinutes(5).toMillis();

    /** The task to run periodically. */
    private final BackgroundJobLicenseServerNotifier notifier;

    /** Start timestamp of the last run of the task. */
    private volatile long startTime = -1;

    /** The thread running the task. */
    private Thread runningThread;

    /** Whether the scheduler has been stopped, see {@link #stop()}. */
    private volatile boolean stopped = false;

    private NotifyingScheduler(final BackgroundJobLicenseServerNotifier notifier) {
      this.notifier = notifier;
    }

    public void stop() {
      // stopped is set before the lock is taken. run() then either sees stopped inside its own
      // synchronized block and exits, or it has already published runningThread, which is
      // interrupted here.
      this.stopped = true;
      final Thread threadToStop;
      synchronized (this) {
        threadToStop = this.runningThread;
        if (threadToStop != null) {
          this.runningThread = null;
        }
      }
      if (threadToStop != null) {
        threadToStop.interrupt();
        try {
          // Waits at most one minute. Being interrupted while waiting restores the flag and
          // throws.
          threadToStop.join(Duration.ofMinutes(1).toMillis(), 0);
        } catch (final InterruptedException ie) {
          Thread.currentThread().interrupt();
          throw new IxdaRoRuntimeException(
              "Interrupted while waiting for the License to stop.", ie);
        }
        if (threadToStop.isAlive()) {
          LOGGER.warn(
              "The License notification thread is still alive 1 minute after asking for its"
                  + " termination");
        } else {
          LOGGER.debug("The License notification thread properly stopped.");
        }
      } else {
        LOGGER.debug("The License notification was already stopped.");
      }
    }

    @Override
    public void run() {
      final ITimeSupplier timeSupplier = this.notifier.parentLicenseContext.timeSupplier;
      // Set before the stop check, so isLate() measures from the moment the thread started.
      this.startTime = timeSupplier.currentTimeMillis();
      synchronized (this) {
        if (this.isStopped()) {
          // If we have been stopped before the beginning of the task,
          // don't start it and exit early instead
          return;
        }
        // Set up the thread to be run so that it can be stopped when trying to stop the thread
        this.runningThread = Thread.currentThread();
      }
      try {
        // The first notification was already sent during the initial check, so a full period
        // passes before the next one.
        timeSupplier.sleep(NOTIFICATION_PERIOD);
        while (!this.isStopped()) {
          this.startTime = timeSupplier.currentTimeMillis();
          this.notifier.run();
          // Avoids sleeping for another period once stop() was called during a notification.
          if (this.isStopped()) {
            break;
          }
          final long runTime = timeSupplier.currentTimeMillis() - this.startTime;
          // Keeps a fixed rate. Example: a run that takes 2 minutes is followed by 3 minutes of
          // sleep, and a run of 6 minutes is followed by no sleep at all.
          final long nextWaitInterval = NOTIFICATION_PERIOD - runTime;
          if (nextWaitInterval > 0) {
            timeSupplier.sleep(nextWaitInterval);
          }
        }
      } catch (final InterruptedException e) {
        // Thread has been interrupted by another thread
        final IxdaRoLicense license = this.notifier.parentLicenseContext.license;
        // reset() clears license before stopping the scheduler, so the interrupt caused by that
        // stop can find license null here.
        if (license != null) {
          license.setStatus("Notifications to the licensing server have been interrupted.");
        }
        // Any interruption, including one caused by stop(), is recorded as an on-demand error, so
        // verifyLicenseIncr() fails afterwards.
        this.notifier.parentLicenseContext.onDemandLicenseError =
            Optional.of("Notifications to the licensing server have been interrupted.");
        Thread.currentThread().interrupt();
      }
      synchronized (this) {
        // Once cleared, a later stop() finds no thread and only logs that the notification was
        // already stopped.
        this.runningThread = null;
      }
    }

    private boolean isLate() {
      // -1 means run() has not started yet, which is never reported as late.
      if (this.startTime == -1) {
        return false;
      }

      return this.notifier.parentLicenseContext.timeSupplier.currentTimeMillis() - this.startTime
          > 2 * NOTIFICATION_PERIOD;
    }

    private boolean isStopped() {
      return this.stopped;
    }
  }
}
