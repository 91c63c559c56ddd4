// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.atoti.server.base.private_.pivot.graphql;

/** Adds a schema file, read from the class path, to the server's GraphQL schema. */
public interface GraphqlSchemaExtension {

	/** Path of the schema file. */
	String schemaPath();
}
