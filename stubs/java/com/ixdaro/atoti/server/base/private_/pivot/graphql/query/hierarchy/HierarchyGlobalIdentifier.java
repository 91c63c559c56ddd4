// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.atoti.server.base.private_.pivot.graphql.query.hierarchy;

import com.ixdaro.atoti.server.base.private_.pivot.graphql.query.GlobalIdentifier;
import com.ixdaro.atoti.server.base.private_.pivot.graphql.query.cube.CubeGlobalIdentifier;

import java.util.Comparator;

/** Identifies a hierarchy of a cube. */
public record HierarchyGlobalIdentifier(CubeGlobalIdentifier cubeIdentifier, HierarchyIdentifier hierarchyIdentifier)
		implements GlobalIdentifier<HierarchyGlobalIdentifier> {

	public static HierarchyGlobalIdentifier of(
			final CubeGlobalIdentifier cubeIdentifier,
			final com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier hierarchyIdentifier) {
		return new HierarchyGlobalIdentifier(
				cubeIdentifier,
				new HierarchyIdentifier(hierarchyIdentifier.getDimensionName(), hierarchyIdentifier.getHierarchyName()));
	}

	@Override
	public Comparator<HierarchyGlobalIdentifier> comparator() {
		return Comparator.comparing(HierarchyGlobalIdentifier::cubeIdentifier)
				.thenComparing(identifier -> identifier.hierarchyIdentifier().dimensionName())
				.thenComparing(identifier -> identifier.hierarchyIdentifier().hierarchyName());
	}
}
