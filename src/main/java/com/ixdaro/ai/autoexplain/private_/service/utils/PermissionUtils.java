package com.ixdaro.ai.autoexplain.private_.service.utils;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.core.api.security.ISecurityDetails;
import com.ixdaro.tech.core.api.security.ISecurityFacade;

import java.util.Optional;
import java.util.Set;

import lombok.experimental.UtilityClass;

/** Reads the granted authorities of the caller currently on this thread. */
@UtilityClass
public class PermissionUtils {

  /**
   * The authorities of the caller currently on this thread.
   *
   * <p>Three different answers: the caller's permissions; an empty set when the caller is
   * anonymous; and {@code empty} when no security context is visible at all.
   *
   * @return the caller's permissions, or {@code empty} when there is no security context
   * @throws IxdaRoRuntimeException when the security facade cannot be read. The request is
   *     aborted.
   */
  public static Optional<Set<String>> currentUserPermissions() {
    final ISecurityDetails securityDetails;
    try {
      securityDetails =
          Registry.create(ISecurityFacade.class)
              .snapshotSecurityDetails();
    } catch (final RuntimeException e) {
      throw new IxdaRoRuntimeException(
          "Could not resolve the caller's permissions; the Auto-Explain request was aborted to avoid "
              + "storing or serving a result under the wrong security context.",
          e);
    }
    // A null context is kept apart from an anonymous caller: empty means "caller unknown", while a
    // present empty set means "caller known, no rights".
    if (securityDetails == null) {
      LoggerUtils.LOGGER_AUTOEXPLAIN.warn(
          "This thread carries no security context, so the caller of this Auto-Explain request "
              + "cannot be identified. Its result is treated as belonging to nobody: it is not "
              + "stored, and only results that need no permission are served. If the caller was "
              + "authenticated, the context was lost on the way here — check that the thread this "
              + "runs on propagates it.");
      return Optional.empty();
    }
    if (securityDetails.isAnonymous()) {
      // An anonymous caller is known but holds no authorities, so the result is present but empty.
      return Optional.of(Set.of());
    }
    final Set<String> grantedAuthorities = securityDetails.getGrantedAuthorities();
    // A non-anonymous caller may carry a `null` authority set; normalise to "no permissions".
    return Optional.of(grantedAuthorities == null ? Set.of() : grantedAuthorities);
  }

  /**
   * The caller's permissions, or an empty set when no security context is visible.
   */
  public static Set<String> currentUserPermissionsOrNone() {
    // This merges "no context" and "anonymous" into the same empty set. Callers that must tell
    // them apart use currentUserPermissions. A facade failure still throws.
    return currentUserPermissions().orElseGet(Set::of);
  }
}
