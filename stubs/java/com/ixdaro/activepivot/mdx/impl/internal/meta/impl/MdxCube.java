// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.mdx.impl.internal.meta.impl;

import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.mdx.intf.internal.meta.IMdxHierarchy;
import com.ixdaro.activepivot.mdx.intf.internal.meta.IMdxMember;

/** A cube as the MDX engine sees it; to be closed after use. */
public class MdxCube implements AutoCloseable {

	private final IMultiVersionActivePivot pivot;

	public MdxCube(final IMultiVersionActivePivot pivot) {
		this.pivot = pivot;
	}

	/** @return the pivot behind this cube */
	public IMultiVersionActivePivot getPivot() {
		return this.pivot;
	}

	/**
	 * @param hierarchy the identifier of a hierarchy
	 * @return that hierarchy of this cube
	 */
	public IMdxHierarchy getHierarchy(final HierarchyIdentifier hierarchy) {
		return (IMdxHierarchy) HierarchiesUtil.getHierarchy(this.pivot.getHead(), hierarchy);
	}

	/**
	 * @param hierarchy a hierarchy of this cube
	 * @param namePath the names of a member and its ancestors, from the root down
	 * @return the member, or null when there is none at that path
	 */
	public IMdxMember lookupMember(final IMdxHierarchy hierarchy, final String[] namePath) {
		return ((IHierarchy) hierarchy).retrieveMembers(namePath).stream()
				.filter(IMdxMember.class::isInstance)
				.map(IMdxMember.class::cast)
				.findFirst()
				.orElse(null);
	}

	@Override
	public void close() {
		// Nothing held.
	}
}
