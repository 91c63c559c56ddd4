// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.atoti.server.base.private_.pivot.graphql.input;

import com.ixdaro.tech.core.api.exceptions.service.BadArgumentException;

import java.util.Collections;
import java.util.Set;

import org.springframework.graphql.data.ArgumentValue;

/** Checks and adapts GraphQL input arguments. */
public final class InputUtil {

	private InputUtil() {}

	/** Refuses an argument given explicitly as null: it must be omitted or have a value. */
	public static void checkOmittedOrPresent(final ArgumentValue<?> argument, final String name) {
		if (!argument.isOmitted() && !argument.isPresent()) {
			throw new BadArgumentException("`" + name + "` cannot be `null`.");
		}
	}

	/** The same argument, its set (if any) made unmodifiable. */
	public static <T> ArgumentValue<Set<T>> unmodifiableSet(final ArgumentValue<Set<T>> argument) {
		return argument.isPresent() ? ArgumentValue.ofNullable(Collections.unmodifiableSet(argument.value())) : argument;
	}
}
