// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.intf.api.cube.hierarchy;

import java.util.List;

/** A hierarchy whose members can be placed on an axis. */
public interface IAxisHierarchy extends IHierarchy {

	/** The members of the level of this ordinal. */
	List<? extends IAxisMember> retrieveMembers(int levelOrdinal);

	/** The member of the given name, or {@code null} when none. */
	IAxisMember retrieveMember(String memberName, boolean flag);
}
