// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.atoti.server.base.private_.pivot.graphql.query.hierarchy;

/** A hierarchy's dimension and name, as GraphQL gives them. */
public record HierarchyIdentifier(String dimensionName, String hierarchyName) {}
