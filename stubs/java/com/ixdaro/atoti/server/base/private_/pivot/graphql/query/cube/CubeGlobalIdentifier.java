// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.atoti.server.base.private_.pivot.graphql.query.cube;

import com.ixdaro.atoti.server.base.private_.pivot.graphql.query.GlobalIdentifier;
import com.ixdaro.atoti.server.base.private_.pivot.graphql.query.datamodel.DataModelGlobalIdentifier;

import java.util.Comparator;

/** Identifies a cube of a data model. */
public record CubeGlobalIdentifier(DataModelGlobalIdentifier dataModelIdentifier, String cubeName)
		implements GlobalIdentifier<CubeGlobalIdentifier> {

	@Override
	public Comparator<CubeGlobalIdentifier> comparator() {
		return Comparator.comparing(CubeGlobalIdentifier::dataModelIdentifier).thenComparing(CubeGlobalIdentifier::cubeName);
	}
}
