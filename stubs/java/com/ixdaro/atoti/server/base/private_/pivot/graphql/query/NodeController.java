// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.atoti.server.base.private_.pivot.graphql.query;

/** Marks the controller resolving the GraphQL objects identified by {@code T}. */
public interface NodeController<T extends GlobalIdentifier<T>> {}
