// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.tech.serialization.jackson.internal;

import com.ixdaro.tech.core.api.exceptions.SerializerException;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.json.JsonMapper;

public final class JacksonSerializer {

	private static final JsonMapper MAPPER = JsonMapper.builder().build();

	private JacksonSerializer() {}

	/** Writes the object as JSON. */
	public static String serialize(final Object object) throws SerializerException {
		try {
			return MAPPER.writeValueAsString(object);
		} catch (final JacksonException e) {
			throw new SerializerException("Could not serialize " + object, e);
		}
	}
}
