// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.atoti.server.base.private_.pivot.graphql.query.measure;

import com.ixdaro.atoti.server.base.private_.pivot.graphql.query.GlobalIdentifier;
import com.ixdaro.atoti.server.base.private_.pivot.graphql.query.cube.CubeGlobalIdentifier;
import com.ixdaro.atoti.server.base.private_.pivot.graphql.query.datamodel.DataModelGlobalIdentifier;

import java.util.Comparator;

import org.springframework.graphql.data.ArgumentValue;

/** Identifies a measure of a cube. */
public record MeasureGlobalIdentifier(CubeGlobalIdentifier cubeIdentifier, String measureName)
		implements GlobalIdentifier<MeasureGlobalIdentifier> {

	@Override
	public Comparator<MeasureGlobalIdentifier> comparator() {
		return Comparator.comparing(MeasureGlobalIdentifier::cubeIdentifier).thenComparing(MeasureGlobalIdentifier::measureName);
	}

	/** Any input naming a cube (in a data model transaction or not) and a measure. */
	public interface Provider {

		String cubeName();

		ArgumentValue<String> dataModelTransactionId();

		String measureName();

		default CubeGlobalIdentifier cubeGlobalIdentifier() {
			return new CubeGlobalIdentifier(new DataModelGlobalIdentifier(dataModelTransactionId().value()), cubeName());
		}
	}
}
