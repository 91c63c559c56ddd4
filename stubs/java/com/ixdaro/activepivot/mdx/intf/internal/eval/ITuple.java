// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.mdx.intf.internal.eval;

import com.ixdaro.activepivot.mdx.intf.internal.meta.IMdxMember;

/** A tuple: one member for each of several hierarchies. */
public interface ITuple {

	/** @return the number of hierarchies of this tuple */
	int getHierarchyCount();

	/**
	 * @param index the index of a hierarchy of this tuple
	 * @return the member of that hierarchy
	 */
	IMdxMember getMember(int index);
}
