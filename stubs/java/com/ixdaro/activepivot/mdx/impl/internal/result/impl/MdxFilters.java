// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.mdx.impl.internal.result.impl;

import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;

/** The filters an MDX query applied. */
public final class MdxFilters {

	private final ICubeFilter securityAndFilter;

	/** @param securityAndFilter the cube filter made of the user's security and the query's filters */
	public MdxFilters(final ICubeFilter securityAndFilter) {
		this.securityAndFilter = securityAndFilter;
	}

	/** @return the cube filter made of the user's security and the query's filters */
	public ICubeFilter getSecurityAndFilter() {
		return this.securityAndFilter;
	}

	@Override
	public String toString() {
		return "MdxFilters[securityAndFilter=" + this.securityAndFilter + "]";
	}
}
