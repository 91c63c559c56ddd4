// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.intf.api.contextvalues.subcube;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import java.util.List;

/** Restricts the members of a cube's hierarchies that a query can see. */
public interface ICubeFilter extends IContextValue {

	ICubeFilterBuilder edit();

	ICubeFilter intersect(ICubeFilter other);

	boolean isHierarchyRestricted(HierarchyIdentifier hierarchy);

	/** The members of the given level that this filter grants. */
	List<? extends IAxisMember> retrieveMembers(IAxisHierarchy hierarchy, int levelOrdinal);

	/**
	 * The members this filter grants at the level of the path's last element, matching the path:
	 * one element a level, {@code null} for any member, a collection for several members.
	 */
	List<? extends IAxisMember> retrieveMembers(IAxisHierarchy hierarchy, Object[] path);

	/** Builds a new filter from an existing one. */
	interface ICubeFilterBuilder {

		ICubeFilterBuilder intersect(ICubeFilter other);

		ICubeFilterBuilder includeMembersWithConditions(HierarchyIdentifier hierarchy, List<?> conditionPath);

		ICubeFilterBuilder includeMembersWithConditions(HierarchyIdentifier hierarchy, Object[] conditionPath);

		ICubeFilter build();
	}
}
