/*
 * Holds a license identifier together with an encrypted symmetric key and an encrypted payload,
 * and can be built by Jackson through the annotated constructor. All three values are required.
 */
package com.ixdaro.lic.licensing.private_.impl;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Objects;

public class UsageRequest {

  protected final String licenseId;
  protected final String encryptedSymKey;
  protected final String encryptedPayload;

  @JsonCreator
  public UsageRequest(final String licenseId, final String encryptedSymKey, final String encryptedPayload) {
    // Each check passes the argument's name as its message, so a null input fails with a
    // NullPointerException naming the missing field, e.g. "encryptedSymKey", before any field is
    // set.
    this.licenseId = Objects.requireNonNull(licenseId, "licenseId");
    this.encryptedSymKey = Objects.requireNonNull(encryptedSymKey, "encryptedSymKey");
    this.encryptedPayload = Objects.requireNonNull(encryptedPayload, "encryptedPayload");
  }

  /**
   * @return the licenseId
   */
  public String getLicenseId() {
    return this.licenseId;
  }

  /**
   * @return the encryptedSymKey
   */
  public String getEncryptedSymKey() {
    return encryptedSymKey;
  }

  /**
   * @return the encryptedPayload
   */
  public String getEncryptedPayload() {
    return this.encryptedPayload;
  }

  @Override
  public String toString() {
    return "UsageRequest [licenseId="
        + licenseId
        + ", encryptedSymKey="
        + encryptedSymKey
        + ", encryptedPayload="
        + encryptedPayload
        + "]";
  }
}
