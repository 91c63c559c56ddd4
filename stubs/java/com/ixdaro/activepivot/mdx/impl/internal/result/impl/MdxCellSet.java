// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.mdx.impl.internal.result.impl;

import com.ixdaro.activepivot.mdx.intf.internal.result.IMdxCellSetAxis;

/** The result of an MDX query: here its filters and its slicer axis. */
public class MdxCellSet {

	private final MdxFilters filters;
	private final IMdxCellSetAxis slicerAxis;

	/**
	 * @param filters the filters the query applied
	 * @param slicerAxis the slicer axis, or null when the query has no WHERE clause
	 */
	public MdxCellSet(final MdxFilters filters, final IMdxCellSetAxis slicerAxis) {
		this.filters = filters;
		this.slicerAxis = slicerAxis;
	}

	public MdxFilters getFilters() {
		return this.filters;
	}

	/** @return the slicer axis, or null when the query has no WHERE clause */
	public IMdxCellSetAxis getSlicerAxis() {
		return this.slicerAxis;
	}
}
