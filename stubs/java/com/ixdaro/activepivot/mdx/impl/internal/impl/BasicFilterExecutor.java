// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.mdx.impl.internal.impl;

import com.ixdaro.activepivot.core.intf.api.cube.ICatalog;
import com.ixdaro.activepivot.core.intf.api.mdx.MdxException;
import com.ixdaro.activepivot.mdx.impl.internal.result.impl.MdxCellSet;
import com.ixdaro.example.engine.JsonQueryService;

/** Runs an MDX query for its filters only, without computing its cells. */
public class BasicFilterExecutor {

	private final ICatalog catalog;
	private final String mdx;
	private MdxCellSet result;

	/**
	 * @param catalog the catalog holding the cube of the query
	 * @param mdx the MDX query
	 */
	public BasicFilterExecutor(final ICatalog catalog, final String mdx) {
		this.catalog = catalog;
		this.mdx = mdx;
	}

	/** Runs the query. */
	public void execute() throws MdxException {
		this.result = JsonQueryService.filters(this.catalog, this.mdx);
	}

	/** @return the result of {@link #execute()}, or null before it */
	public MdxCellSet getResult() {
		return this.result;
	}
}
