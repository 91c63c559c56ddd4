// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.dist.common.impl.internal.messenger;

import java.util.List;

/** A view of the cluster: the members a messenger sees at one time. */
public interface IClusterView {

	/** @return the members of the cluster in this view */
	List<MemberAddress> getClusterMembers();

	/** @return the id of this view, which grows with each new view */
	long getViewId();

	/** @return the id of the cluster */
	String getClusterId();
}
