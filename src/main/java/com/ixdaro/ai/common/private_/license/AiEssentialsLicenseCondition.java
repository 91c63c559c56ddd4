/*
 * A Spring condition that passes only when the installed license enables the ai-essentials
 * component, as decided by AiLicenseTiers. When it refuses, it logs the reason at debug level and
 * returns false.
 */
package com.ixdaro.ai.common.private_.license;

import com.ixdaro.lic.licensing.internal.Licensing;
import com.ixdaro.lic.licensing.internal.LicensingInternal;

import org.jspecify.annotations.NonNull;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class AiEssentialsLicenseCondition implements Condition {
  @Override
  public boolean matches(
      final @NonNull ConditionContext context, final @NonNull AnnotatedTypeMetadata metadata) {
    // The context and metadata are ignored, so the result depends only on the global license.
    final boolean enabled = AiLicenseTiers.isEssentialsEnabled(Licensing.getLicense());
    if (!enabled) {
      LicensingInternal.LOGGER
          .atDebug()
          .log(
              () ->
                  "Your license does not allow AI Essentials features. Check that your license is correctly installed and that it enables the 'ai-essentials' component.");
    }
    return enabled;
  }
}
