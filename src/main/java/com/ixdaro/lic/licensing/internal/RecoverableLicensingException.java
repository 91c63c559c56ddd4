package com.ixdaro.lic.licensing.internal;

/**
 * An exception which may be thrown when the attempts to validate the license are not successful.
 */
class RecoverableLicensingException extends Exception {

  /**
   * Fixed serial version keeps the serialized form stable between builds.
   */
  private static final long serialVersionUID = 60200L;

  RecoverableLicensingException(final String message) {
    super(message);
  }
}
