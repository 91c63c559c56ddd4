// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.intf.api.cube.hierarchy;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import java.util.Iterator;
import java.util.List;

/** A hierarchy of a cube. */
public interface IHierarchy {

	IHierarchyInfo getHierarchyInfo();

	/** The hierarchy's index among the cube's hierarchies; the measures hierarchy is 0. */
	int getOrdinal();

	/** The levels, by ordinal. */
	List<ILevelInfo> getLevels();

	IMember getDefaultMember();

	/** The members at the level of the path's last element whose path matches it ({@code null} matches any). */
	Iterator<? extends IMember> membersIterator(Object[] path);

	/** The members at the level of the path's last element whose path matches it ({@code null} matches any). */
	List<? extends IMember> retrieveMembers(Object[] path);
}
