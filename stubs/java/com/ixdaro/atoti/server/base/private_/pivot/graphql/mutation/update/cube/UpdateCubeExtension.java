// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.atoti.server.base.private_.pivot.graphql.mutation.update.cube;

import com.ixdaro.atoti.server.base.private_.pivot.graphql.query.cube.CubeGlobalIdentifier;

/** Handles one field of the {@code updateCube} mutation's input. */
public interface UpdateCubeExtension<I> {

	/** Name of the handled field of the {@code updateCube} input. */
	String inputFieldName();

	/** Class the field's value is read as. */
	Class<I> inputClass();

	/** Applies the field's value to the cube. */
	void update(I input, CubeGlobalIdentifier cubeIdentifier);
}
