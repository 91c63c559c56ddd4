// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.intf.api.query;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.database.api.IDatabaseVersion;
import java.util.function.Function;

/** A cache that lives for one query. */
public interface IQueryCache extends IContextValue {

	Object computeIfAbsent(Object key, Function<Object, Object> mappingFunction);

	/** The database version the query reads. */
	IDatabaseVersion getDatabaseVersion();
}
