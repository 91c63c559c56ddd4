// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.atoti.server.base.private_.pivot.graphql.mutation;

import com.ixdaro.tech.core.api.exceptions.service.BadArgumentException;
import com.ixdaro.atoti.server.base.private_.pivot.graphql.query.datamodel.DataModelGlobalIdentifier;

/** Checks shared by the mutations. */
public final class MutationUtil {

	private MutationUtil() {}

	/** Refuses a mutation that cannot run inside a data model transaction. */
	public static void throwNotSupportedInDataModelTransactionException(final DataModelGlobalIdentifier dataModelIdentifier) {
		if (dataModelIdentifier.transactionId() != null) {
			throw new BadArgumentException("This mutation is not supported in a data model transaction.");
		}
	}
}
