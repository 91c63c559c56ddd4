/*
 * A Spring condition that passes only when the license enables both ai-essentials and
 * ai-extension. Essentials is checked first so the debug message can tell a missing base tier
 * apart from a missing extension. Each failing check logs its own message and returns false.
 */
package com.ixdaro.ai.common.private_.license;

import com.ixdaro.lic.licensing.internal.IxdaRoLicense;
import com.ixdaro.lic.licensing.internal.Licensing;
import com.ixdaro.lic.licensing.internal.LicensingInternal;

import org.jspecify.annotations.NonNull;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class AiExtensionLicenseCondition implements Condition {
  @Override
  public boolean matches(
      final @NonNull ConditionContext context, final @NonNull AnnotatedTypeMetadata metadata) {
    final IxdaRoLicense license = Licensing.getLicense();
    if (!AiLicenseTiers.isEssentialsEnabled(license)) {
      LicensingInternal.LOGGER
          .atDebug()
          .log(
              () ->
                  "Your license does not allow AI Extension features without AI Essentials. Check that your license is correctly installed and that it enables the 'ai-essentials' and 'ai-extension' components.");
      return false;
    }
    // AiLicenseTiers.isExtensionEnabled repeats the essentials test, so at this point only the
    // extension flag can make the check fail.
    if (!AiLicenseTiers.isExtensionEnabled(license)) {
      LicensingInternal.LOGGER
          .atDebug()
          .log(
              () ->
                  "Your license does not allow AI Extension features. Check that your license is correctly installed and that it enables the 'ai-extension' component.");
      return false;
    }
    return true;
  }
}
