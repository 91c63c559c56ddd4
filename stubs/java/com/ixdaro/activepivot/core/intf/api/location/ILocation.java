// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.intf.api.location;

/**
 * A location in a cube: for each hierarchy but the measures (index = hierarchy ordinal - 1), one
 * coordinate a level from the ALL level down to the location's depth. A {@code null} coordinate is a
 * wildcard, a collection stands for several members.
 */
public interface ILocation {

	int getHierarchyCount();

	/** The number of levels expressed on this hierarchy, the ALL level included. */
	int getLevelDepth(int hierarchyIndex);

	Object getCoordinate(int hierarchyIndex, int levelIndex);
}
