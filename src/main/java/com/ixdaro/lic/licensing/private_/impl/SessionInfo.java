package com.ixdaro.lic.licensing.private_.impl;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;
import java.util.Objects;

/**
 * Null reference fields, in practice cloudProvider and cloudId, are left out of the JSON. The
 * primitive fields are always written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SessionInfo {
  protected final int cpuCount;
  protected final String hostname;
  protected final String ip;
  protected final String mac;
  protected final String session;
  protected final long vmStartTime;
  protected final String cloudProvider;
  protected final String cloudId;
  protected final long timestamp;

  /**
   * Constructor.
   *
   * @param cpuCount Number of CPUs
   * @param hostname Host name
   * @param ip IP of the host
   * @param mac MAC address of the host
   * @param session Identifier of the session
   * @param vmStartTime Timestamp of the JVM start
   * @param cloudProvider Name of the cloud provider
   * @param cloudId Cloud identifier
   */
  @JsonCreator
  public SessionInfo(
      int cpuCount,
      String hostname,
      String ip,
      String mac,
      String session,
      long vmStartTime,
      String cloudProvider,
      String cloudId) {
    // hostname, ip, mac and session are required and throw NullPointerException when null.
    // cloudProvider and cloudId may be null.
    super();
    this.cpuCount = cpuCount;
    this.hostname = Objects.requireNonNull(hostname);
    this.ip = Objects.requireNonNull(ip);
    this.mac = Objects.requireNonNull(mac);
    this.session = Objects.requireNonNull(session);
    this.vmStartTime = vmStartTime;
    this.cloudProvider = cloudProvider;
    this.cloudId = cloudId;

    // The timestamp is not a constructor argument. It is taken when the object is built, in epoch
    // milliseconds, so two instances made from the same arguments differ in timestamp.
    this.timestamp = new Date().getTime();
  }

  /**
   * @return the cpuCount
   */
  public int getCpuCount() {
    return this.cpuCount;
  }

  /**
   * @return the hostname
   */
  public String getHostname() {
    return this.hostname;
  }

  /**
   * @return the ip
   */
  public String getIp() {
    return this.ip;
  }

  /**
   * @return the mac
   */
  public String getMac() {
    return this.mac;
  }

  /**
   * @return the session
   */
  public String getSession() {
    return this.session;
  }

  /**
   * @return the vmStartTime
   */
  public long getVmStartTime() {
    return this.vmStartTime;
  }

  /**
   * @return the cloudProvider
   */
  public String getCloudProvider() {
    return this.cloudProvider;
  }

  /**
   * @return the cloudId
   */
  public String getCloudId() {
    return this.cloudId;
  }

  /**
   * @return the timestamp of the creation of the current object
   */
  public long getTimestamp() {
    return this.timestamp;
  }

  @Override
  public String toString() {
    return "SessionInfo ["
        + "cpuCount="
        + this.cpuCount
        + ", hostname="
        + this.hostname
        + ", ip="
        + this.ip
        + ", mac="
        + this.mac
        + ", session="
        + this.session
        + ", vmStartTime="
        + this.vmStartTime
        + ", cloudProvider="
        + this.cloudProvider
        + ", cloudId="
        + this.cloudId
        + ", timestamp="
        + this.timestamp
        + "]";
  }

}
