// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.intf.api.location;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import java.util.Map;

/** Builds locations from members given by level. */
public interface ILocationConverter {

	/** @param members the members by level: a member, a list of members, or {@code null} for all */
	ILocation convert(Map<LevelIdentifier, ?> members, boolean flag);
}
