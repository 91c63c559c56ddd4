package com.ixdaro.ai.autoexplain.private_.results;

import com.ixdaro.ai.autoexplain.private_.rest.JsonAutoExplainParameters;

import java.util.Set;

/**
 * Encapsulate the parameters used for a particular Auto-Explain run as well as the underlying
 * permissions.
 *
 * @param parameters    parameters used for the Auto-Explain run
 * @param permissions   permissions required to access the underlying output
 */
public record AutoExplainRunPayload(
	JsonAutoExplainParameters parameters,
	Set<String> permissions
) {

	public AutoExplainRunPayload {
		// Copied so that later changes to the caller's set cannot change visibility. Set.copyOf
		// throws on a null set or null elements.
		permissions = Set.copyOf(permissions);
	}

	/**
	 * Return whether a user with the given set of permissions can view this Auto-Explain run, that is
	 * can see the underlying output.
	 *
	 * @param callerPermissions  set of permissions owned by the user trying to view this Auto-Explain
	 *                           run 
	 * @return {@code true} if the caller is allowed to see the result, and {@code false} otherwise
	 */
	public boolean isVisibleTo(final Set<String> callerPermissions) {
		// An empty set of required permissions makes the run visible to everyone; extra caller
		// permissions are ignored.
		return callerPermissions.containsAll(permissions);
	}

}
