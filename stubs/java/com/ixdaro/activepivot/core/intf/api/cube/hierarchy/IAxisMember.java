// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.intf.api.cube.hierarchy;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;

/** A member of an axis hierarchy. */
public interface IAxisMember extends IMember {

	Object getDiscriminator();

	/** The parent member, or {@code null} for a top member. */
	IAxisMember getParent();

	int getLevelOrdinal();

	LevelIdentifier getLevelIdentifier();

	/** The discriminators from the top of the hierarchy down to this member. */
	Object[] getObjectPath();
}
