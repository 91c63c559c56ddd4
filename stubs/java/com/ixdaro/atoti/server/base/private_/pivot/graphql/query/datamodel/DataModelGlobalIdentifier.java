// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.atoti.server.base.private_.pivot.graphql.query.datamodel;

import com.ixdaro.atoti.server.base.private_.pivot.graphql.query.GlobalIdentifier;

import java.util.Comparator;

import org.jspecify.annotations.Nullable;

/**
 * Identifies the data model, either as committed ({@code transactionId} null) or as seen inside a
 * data model transaction.
 */
public record DataModelGlobalIdentifier(@Nullable String transactionId)
		implements GlobalIdentifier<DataModelGlobalIdentifier> {

	@Override
	public Comparator<DataModelGlobalIdentifier> comparator() {
		return Comparator.comparing(DataModelGlobalIdentifier::transactionId, Comparator.nullsFirst(Comparator.naturalOrder()));
	}
}
