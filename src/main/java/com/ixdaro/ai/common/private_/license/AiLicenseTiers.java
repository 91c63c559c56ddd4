package com.ixdaro.ai.common.private_.license;

import com.ixdaro.lic.licensing.internal.IxdaRoLicense;

/** Maps the ActivePivot AI license components to the AI feature tiers. */
public final class AiLicenseTiers {

  private AiLicenseTiers() {}

  /**
   * Whether the given license enables the standard AI starter ({@code
   * atoti-ai-starter}).
   *
   * @param license the license to check, required
   * @return {@code true} if the license enables the {@code ai-essentials} component
   */
  public static boolean isEssentialsEnabled(final IxdaRoLicense license) {
    // There is no null check: a null license throws NullPointerException.
    return license.getAiEssentialsEnabled();
  }

  /**
   * Whether the given license enables the atoti MCP server starter ({@code
   * atoti-ai-starter-mcpserver}). It requires the {@code ai-essentials} entitlements too.
   *
   * @param license the license to check, required
   * @return {@code true} if the license enables both the {@code ai-extension} and {@code
   * ai-essentials} components
   */
  public static boolean isExtensionEnabled(final IxdaRoLicense license) {
    // Extension implies essentials: a license with ai-extension but without ai-essentials yields
    // false here.
    return license.getAiEssentialsEnabled() && license.getAiExtensionEnabled();
  }
}
