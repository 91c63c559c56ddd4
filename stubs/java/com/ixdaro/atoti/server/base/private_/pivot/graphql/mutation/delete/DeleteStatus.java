// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.atoti.server.base.private_.pivot.graphql.mutation.delete;

/** Outcome of a delete mutation. */
public enum DeleteStatus {
	DELETED,
	NOT_FOUND
}
