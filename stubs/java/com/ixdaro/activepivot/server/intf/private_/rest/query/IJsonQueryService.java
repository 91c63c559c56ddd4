// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.server.intf.private_.rest.query;

import java.util.Map;

/** Runs queries and answers in JSON. */
public interface IJsonQueryService {

	/**
	 * Runs an MDX query.
	 *
	 * @param contextValues the context values of this query only, by property name; may be null
	 * @param mdx the MDX query
	 * @return the result, a {@code JsonCellSetData} for a SELECT statement
	 */
	Object executeMdxQuery(Map<String, String> contextValues, String mdx);
}
