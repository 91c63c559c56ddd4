// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.dist.common.impl.internal.messenger.impl;

import com.ixdaro.activepivot.dist.common.impl.internal.messenger.IClusterView;
import com.ixdaro.activepivot.dist.common.impl.internal.messenger.MemberAddress;

import java.util.List;

/** The view of a messenger that has no view yet: no member. */
public final class EmptyClusterView implements IClusterView {

	private static final EmptyClusterView INSTANCE = new EmptyClusterView();

	private EmptyClusterView() {}

	public static EmptyClusterView getInstance() {
		return INSTANCE;
	}

	@Override
	public List<MemberAddress> getClusterMembers() {
		return List.of();
	}

	@Override
	public long getViewId() {
		return -1L;
	}

	@Override
	public String getClusterId() {
		return null;
	}

	@Override
	public String toString() {
		return "EmptyClusterView";
	}
}
