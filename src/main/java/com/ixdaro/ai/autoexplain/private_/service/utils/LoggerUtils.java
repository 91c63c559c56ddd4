/*
 * Holds one SLF4J logger, obtained once under a fixed name, through which Auto-Explain code writes
 * its messages.
 */
package com.ixdaro.ai.autoexplain.private_.service.utils;

import lombok.experimental.UtilityClass;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@UtilityClass
public class LoggerUtils {

  private static final String AUTOEXPLAIN_LOGGER_NAME = "atoti.server.autoexplain";
  public static final Logger LOGGER_AUTOEXPLAIN =
      LoggerFactory.getLogger(AUTOEXPLAIN_LOGGER_NAME);
}
